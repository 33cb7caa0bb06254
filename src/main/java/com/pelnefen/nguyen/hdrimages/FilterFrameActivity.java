/*
 * Lets the user apply a preset effect to the bitmap taken from MainActivity.originalImage, tune
 * brightness, contrast and posterize levels, and then save or share the result as a JPEG. Picking
 * an entry in the horizontal effect list runs that preset on a worker thread against the original
 * pixels, and the result becomes both filteredBitmap and finalImage. Each slider release rebuilds
 * contrastFilter from finalImage using all three current slider values, so adjustments start from
 * the preset result and do not stack. Worker threads hand finished bitmaps back through
 * imgPlaceholder.post, where the bitmap being replaced is recycled on the UI thread.
 * lastStepContrast records whether the last step was an adjustment, and that decides whether
 * saving writes contrastFilter or finalImage.
 */
package com.pelnefen.nguyen.hdrimages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.Ragnarok.BitmapFilter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnefen.nguyen.hdrimages.adapter.EffectContainer;
import com.pelnefen.nguyen.hdrimages.adapter.EffectsListAdapter;
import com.pelnefen.nguyen.hdrimages.adapter.TouchImageView;
import com.jabistudio.androidjhlabs.filter.BumpFilter;
import com.jabistudio.androidjhlabs.filter.ContrastFilter;
import com.jabistudio.androidjhlabs.filter.PosterizeFilter;
import com.jabistudio.androidjhlabs.filter.SolarizeFilter;
import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilterFrameActivity extends Activity{

	private TouchImageView imgPlaceholder;
	/**
	 * Read from MainActivity in onCreate and never recycled here; each preset starts from these
	 * pixels.
	 */
	private Bitmap originalImage;
	/**
	 * Base image for the slider adjustments, and the bitmap saved when lastStepContrast is false;
	 * it is null until a preset is picked or an adjustment runs.
	 */
	private Bitmap finalImage;
	/**
	 * Latest brightness, contrast or posterize result; recycleThis frees it just before a newer
	 * result takes its place.
	 */
	private Bitmap contrastFilter;
	/**
	 * Result of the last preset; reconstructImage falls back to it when the adjustments are reset.
	 */
	private Bitmap filteredBitmap;
	private SeekBar seekBarBright;
	private SeekBar seekBarContrast;
	private SeekBar seekBarColors;
	/**
	 * Shown by showSpinner and hidden by closeSpinner while a worker thread is running.
	 */
	private TextView theSpinner;
	/**
	 * Cached from originalImage; every pixel-array filter and createBitmap call uses these sizes,
	 * so each preset result is expected to match the original's dimensions.
	 */
	private int mImageHeight;
	private int mImageWidth;
	/**
	 * True after applyPoster or applyContrastMethod, false after a preset pick or a reset;
	 * saveImageToLocal reads it to choose between contrastFilter and finalImage.
	 */
	private boolean lastStepContrast;
	static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * Used both as the log tag and as the folder name under the public Pictures directory.
	 */
	private static String TAG = "HDRImage";
	/**
	 * Signed offset equal to contrast slider progress minus 30, so progress 30 gives 0, the
	 * neutral value.
	 */
	private int contrastValue;
	private int brightValue;
	/**
	 * Posterize level count taken straight from the slider; the value 20 means the posterize step
	 * is skipped.
	 */
	private int colorsValue;
	/**
	 * Set only after a successful save; galleryAddPic and createShareIntent build their Uri from
	 * it.
	 */
	private File mediaF; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
		// originalImage must already be set by MainActivity, since its height and width are read
		// on the next lines.
		originalImage = MainActivity.originalImage;
		lastStepContrast = false;
		mImageHeight = originalImage.getHeight();
		mImageWidth = originalImage.getWidth();
		
		imgPlaceholder = (TouchImageView) findViewById(R.id.imgTest);
		imgPlaceholder.setImageBitmap(originalImage);
		
		theSpinner = (TextView) findViewById(R.id.suckerTexto);
		
		ImageButton btnHdr = (ImageButton) findViewById(R.id.btnHdrFilters);
		// Each panel button first hides the other panel if it is showing, then toggles its own, so
		// at most one of the two panels is visible after a click.
		btnHdr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ViewGroup hiddenPanel = (ViewGroup)findViewById(R.id.listViewFilters);
				Animation bottomUp = AnimationUtils.loadAnimation(FilterFrameActivity.this,
				                                        R.anim.bottom_up);
				Animation bottomDown = AnimationUtils.loadAnimation(FilterFrameActivity.this,
                        R.anim.bottom_down);
				ViewGroup frames = (ViewGroup)findViewById(R.id.extraControls);
				
				if (frames.getVisibility() == View.VISIBLE) {
					frames.startAnimation(bottomDown);
					frames.setVisibility(View.INVISIBLE);
				}
				
				if (hiddenPanel.getVisibility() == View.VISIBLE) {
					hiddenPanel.startAnimation(bottomDown); 
					hiddenPanel.setVisibility(View.INVISIBLE);
				} else {
					hiddenPanel.startAnimation(bottomUp); 
					hiddenPanel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		ImageButton btnAdjust = (ImageButton) findViewById(R.id.btnSomeAdjustments);
		btnAdjust.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ViewGroup hiddenPanel = (ViewGroup)findViewById(R.id.extraControls);
				Animation bottomUp = AnimationUtils.loadAnimation(FilterFrameActivity.this,
				                                        R.anim.bottom_up);
				 
				Animation bottomDown = AnimationUtils.loadAnimation(FilterFrameActivity.this,
				                                        R.anim.bottom_down);
				
				ViewGroup frames = (ViewGroup)findViewById(R.id.listViewFilters);
				
				if (frames.getVisibility() == View.VISIBLE) {
					frames.startAnimation(bottomDown);
					frames.setVisibility(View.INVISIBLE);
				}
				
				if (hiddenPanel.getVisibility() == View.VISIBLE) {
					hiddenPanel.startAnimation(bottomDown); 
					hiddenPanel.setVisibility(View.INVISIBLE);
				} else {
					hiddenPanel.startAnimation(bottomUp); 
					hiddenPanel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Filters comes first because generarListaEffects builds every preview from originalImage;
		// initializeExtraEffects creates the seek bars that the preset click handler later resets.
		initializeFilters();
		initializeExtraEffects();
		initializeShareSave();
		
	}
	
	private void initializeFilters() {
		// The previews are built synchronously here, during onCreate, before the adapter is
		// attached.
		final HorizontialListView horizontalListView = (HorizontialListView) findViewById(R.id.listViewFilters);
		List<EffectContainer> listaEffectos = generarListaEffects();
		EffectsListAdapter adapter = new EffectsListAdapter(listaEffectos, getApplicationContext());
		horizontalListView.setAdapter(adapter);
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> adapterView, View view, final int position, long id) {
				if (originalImage != null) {
					// The spinner is shown on the UI thread before the work starts; the posted
					// runnable at the end of the worker closes it.
					showSpinner();
					
					new Thread(new Runnable() {
					     public void run() {
					    	 EffectContainer actual = (EffectContainer)adapterView.getItemAtPosition(position);
					    	 // A new preset clears all adjustments, so the sliders and their
					    	 // offsets go back to their neutral values and saving uses the preset
					    	 // result.
					    	 lastStepContrast = false;
					    	 seekBarBright.setProgress(30);
								seekBarContrast.setProgress(30);
								seekBarColors.setProgress(20);
								contrastValue = brightValue = 0;
								colorsValue = 20;
					    	 // originalImage is never recycled, and neither is filteredBitmap
					    	 // here: it may still be on screen, so it is recycled once the new
					    	 // result has replaced it.
					    	 if (finalImage != null && finalImage != originalImage 
					    			 && finalImage != filteredBitmap ) {
					    		 finalImage.recycle();
					    		 finalImage = null;
					    	 }
					    	 // The bitmap now on screen is kept so it can be recycled only after
					    	 // the view has switched to the new result; filteredBitmap is cleared
					    	 // so the fallback below can tell whether a case produced a bitmap.
					    	 final Bitmap previousBitmap = filteredBitmap;
					    	 filteredBitmap = null;
					    	 // Pixels of the original; cases that only filter this array leave
					    	 // filteredBitmap null and rely on the fallback after the switch.
					    	 int src[] = AndroidUtils.bitmapToIntArray(originalImage);
							// Dispatch uses the effect id, not the list position, so the order in
							// generarListaEffects does not matter here. Id 100 and any unknown id
							// reach default with src untouched, and the fallback then builds a
							// fresh copy of the original's pixels.
							switch (actual.getEffectId()) {
							case 1:
								filteredBitmap = BitmapFilter.changeStyle(originalImage, 14);
								break;
							case 2:
								BumpFilter bump = new BumpFilter();
								src = bump.filter(src, mImageWidth, mImageHeight);
								break;
							case 3:
								filteredBitmap = BitmapFilter.changeStyle(originalImage, 14);
								// The preset result is turned back into pixels for the bump pass
								// and then dropped, so the fallback builds the displayed bitmap
								// from the bumped array.
								src = AndroidUtils.bitmapToIntArray(filteredBitmap);
								BumpFilter mixBump = new BumpFilter();
								src = mixBump.filter(src, mImageWidth, mImageHeight);
								filteredBitmap = null;
								break;
							case 4:
								filteredBitmap = BitmapFilter.changeStyle(originalImage, 11);
								break;
							case 5:
								BumpFilter lomoBump = new BumpFilter();
								src = lomoBump.filter(src, mImageWidth, mImageHeight);
								filteredBitmap = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
								// The radius passed to the style call equals the image width, for
								// example 1080.0 for a 1080-pixel-wide image.
								double radius = mImageWidth*1.0;
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 13, radius);
								break;
							case 6:
								BumpFilter blackBump = new BumpFilter();
								src = blackBump.filter(src, mImageWidth, mImageHeight);
								filteredBitmap = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 1);
								break;
							case 7:
								BumpFilter sepiaBump = new BumpFilter();
								src = sepiaBump.filter(src, mImageWidth, mImageHeight);
								filteredBitmap = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 10);
								break;
							case 8:
								BumpFilter glowBump = new BumpFilter();
								src = glowBump.filter(src, mImageWidth, mImageHeight);
								filteredBitmap = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 16);
								break;
							case 9:
								filteredBitmap = BitmapFilter.changeStyle(originalImage, 14);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 8);
								break;
							case 10:
								filteredBitmap = BitmapFilter.changeStyle(originalImage, 14);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 19);
								break;
							case 11:
								filteredBitmap = BitmapFilter.changeStyle(originalImage, 14);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 7);
								break;
							case 12:
								PosterizeFilter poster = new PosterizeFilter();
								src = poster.filter(src, mImageWidth, mImageHeight);
								filteredBitmap = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 14);
								break;
							case 13:
								SolarizeFilter solar = new SolarizeFilter();
								src = solar.filter(src, mImageWidth, mImageHeight);
								filteredBitmap = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
								filteredBitmap = BitmapFilter.changeStyle(filteredBitmap, 14);
								break;
							default:
								break;
							}
							
					    	 // Reached for ids 2 and 3, and for default, where src holds the final
					    	 // pixels.
					    	 if (filteredBitmap == null) {
					    		 filteredBitmap = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
					    	 }
					    	  
					    	 imgPlaceholder.post(new Runnable() {
								  public void run() {
									  // The view, finalImage and the recycling of the old bitmap
									  // are all updated on the UI thread, in that order, so the
									  // recycled bitmap is no longer the one on screen.
									  imgPlaceholder.setImageBitmap(filteredBitmap);
									  finalImage = filteredBitmap;
									  if (previousBitmap != null) {
										  previousBitmap.recycle();
									  }
									  closeSpinner();
									  }
								});
					    	
					     }
					}).start();
				} else { Toast.makeText(getApplicationContext(), R.string.select_img, 
						Toast.LENGTH_SHORT).show(); }
				
			}
		});
	}
	
	/**
	 * Builds one preview per effect from a 220 by 220 scaled copy of originalImage, stretching it
	 * if the aspect ratio differs. The ids given here must match the cases in the click handler in
	 * initializeFilters.
	 */
	private List<EffectContainer> generarListaEffects(){
		int wi = 220;
		int hi = 220;
		Bitmap resized = Bitmap.createScaledBitmap(originalImage,
		        wi, hi, true);
		List<EffectContainer> listaEfectos = new ArrayList<EffectContainer>();
		EffectContainer hdr = new EffectContainer(1, R.string.hdr);
		hdr.setPreview(BitmapFilter.changeStyle(resized, 14));
		// src is reloaded from resized before each pixel-array filter, because each filter call
		// returns a new array that replaces src.
		int src[] = AndroidUtils.bitmapToIntArray(resized);
		EffectContainer edges = new EffectContainer(2, R.string.edges);
		BumpFilter bump = new BumpFilter();
		src = bump.filter(src, wi, hi);
		edges.setPreview(Bitmap.createBitmap(src, wi, hi, Bitmap.Config.ARGB_8888));

		src = AndroidUtils.bitmapToIntArray(resized);
		EffectContainer mix = new EffectContainer(3, R.string.mix);
		src = bump.filter(src, wi, hi);
		mix.setPreview(BitmapFilter.changeStyle(Bitmap.createBitmap(src, wi, hi, Bitmap.Config.ARGB_8888), 14));
		
		src = AndroidUtils.bitmapToIntArray(resized);
		EffectContainer sharpen = new EffectContainer(4, R.string.sharpen);
		sharpen.setPreview(BitmapFilter.changeStyle(resized, 11));
		
		EffectContainer lomo = new EffectContainer(5, R.string.lomo);
		lomo.setPreview(BitmapFilter.changeStyle(resized, 13));
		EffectContainer black = new EffectContainer(6, R.string.black);
		black.setPreview(BitmapFilter.changeStyle(resized, 1));
		EffectContainer sepia = new EffectContainer(7, R.string.sepia);
		sepia.setPreview(BitmapFilter.changeStyle(resized, 10));
		EffectContainer glow = new EffectContainer(8, R.string.glow);
		glow.setPreview(BitmapFilter.changeStyle(resized, 16));
		EffectContainer invert = new EffectContainer(9, R.string.invert);
		invert.setPreview(BitmapFilter.changeStyle(resized, 8));
		EffectContainer gotham = new EffectContainer(10, R.string.gotham);
		gotham.setPreview(BitmapFilter.changeStyle(resized, 19));
		EffectContainer tv = new EffectContainer(11, R.string.tv);
		tv.setPreview(BitmapFilter.changeStyle(resized, 7));
		src = AndroidUtils.bitmapToIntArray(resized);
		PosterizeFilter posterFilter = new PosterizeFilter();
		src = posterFilter.filter(src, wi, hi);
		EffectContainer poster = new EffectContainer(12, R.string.poster);
		poster.setPreview(Bitmap.createBitmap(src, wi, hi, Bitmap.Config.ARGB_8888));
		src = AndroidUtils.bitmapToIntArray(resized);
		SolarizeFilter solarFilter = new SolarizeFilter();
		src = solarFilter.filter(src, wi, hi);
		EffectContainer solar = new EffectContainer(13, R.string.solar);
		solar.setPreview(Bitmap.createBitmap(src, wi, hi, Bitmap.Config.ARGB_8888));		
		// Id 100 has no case in the click handler, so picking it shows an unfiltered copy of the
		// original.
		EffectContainer nofilter = new EffectContainer(100, R.string.nofilter);
		nofilter.setPreview(BitmapFactory.decodeResource(getResources(), R.drawable.no_filter));
		// Display order in the list: no filter first, then the presets in an order that differs
		// from their ids.
		listaEfectos.add(nofilter);
		listaEfectos.add(hdr);
		listaEfectos.add(edges);
		listaEfectos.add(mix);
		listaEfectos.add(sharpen);
		listaEfectos.add(black);
		listaEfectos.add(sepia);
		listaEfectos.add(lomo);
		listaEfectos.add(glow);
		listaEfectos.add(poster);
		listaEfectos.add(solar);
		listaEfectos.add(invert);
		listaEfectos.add(gotham);
		listaEfectos.add(tv);
		return listaEfectos;
	}
	
	/**
	 * Returns a file named IMG_ plus a second-resolution timestamp in Pictures/HDRImage, creating
	 * the folder if needed. It returns null when the folder cannot be created or when type is not
	 * MEDIA_TYPE_IMAGE. Two saves in the same second get the same name, and the later one replaces
	 * the file's contents.
	 */
	private static File getOutputMediaFile(int type) {
	    File mediaFile = null;
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES), TAG);
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.d(TAG, "failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    if (type == MEDIA_TYPE_IMAGE){
	    	mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else {
	        return null;
	    }
	    return mediaFile;
	}
	
	/**
	 * Declared after its first use, which is legal for a static field that is read inside a method
	 * body.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	
	/**
	 * Writes the current image as a JPEG at quality 100 and asks the media scanner to index it. On
	 * any exception the error is logged and mediaF keeps its previous value.
	 */
	private void saveImageToLocal(boolean showMessage){
		File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		if (pictureFile == null){
			Log.d(TAG, "Error creating media file, check storage permissions");
			return;
		} 
		
		try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
		    // After an adjustment contrastFilter is the visible image; otherwise finalImage is.
		    if (lastStepContrast) { 
		    	contrastFilter.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    } else { 
		    	finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    }
		    fos.flush();
		    fos.close();
		    if (showMessage) {Toast.makeText(getApplicationContext(), R.string.img_saved,
	    			Toast.LENGTH_SHORT).show();}
		    // Assigned only after the bitmap has been written, which lets createShareIntent detect
		    // a failed save through a null mediaF.
		    mediaF = pictureFile;
		    galleryAddPic();
		} catch (Exception e) {
		    Log.d(TAG, "File not found: " + e.getMessage());
		}	
		
	}
	
	/**
	 * Broadcasts a media scan request for mediaF so gallery apps can list the new file.
	 */
	private void galleryAddPic() {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(mediaF);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Turns on the window's indeterminate progress indicator and shows theSpinner.
	 */
	private void showSpinner() {
		theSpinner.setVisibility(View.VISIBLE);
		 FilterFrameActivity.this.setProgressBarIndeterminateVisibility(true);
	}
	
	private void closeSpinner(){
		theSpinner.setVisibility(View.INVISIBLE);
		FilterFrameActivity.this.setProgressBarIndeterminateVisibility(false);
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	/**
	 * Saves before sharing so that mediaF points at the file for the current image. Nothing is
	 * shared when that save fails.
	 */
	private void createShareIntent(String type, String caption, boolean showMessage){
		// Cleared first so a file left over from an earlier save is not shared by mistake.
		mediaF = null;
		saveImageToLocal(showMessage);
		if (mediaF == null) {
			return;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType(type);
	    Uri uri = Uri.fromFile(mediaF);
	    share.putExtra(Intent.EXTRA_STREAM, uri);
	    startActivity(Intent.createChooser(share, getString(R.string.share_to)));
	}
	
	private void initializeExtraEffects(){
		
		
		seekBarContrast = (SeekBar) findViewById(R.id.seekContrast);
		seekBarContrast.setProgress(30);
		 // Progress changes only update the offset; the image is rebuilt once, when the user lifts
		 // their finger.
		 SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
			
			 public void onStopTrackingTouch(SeekBar seekBar) {
				 applyContrastMethod();
			   }

			 public void onStartTrackingTouch(SeekBar seekBar) {
			   }

			 public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
			     		// Progress 30 is neutral: for example progress 40 gives an offset of 10
			     		// and progress 0 gives -30.
			     		contrastValue = progress - 30;
			     		
			   }

			  };
			  seekBarContrast.setOnSeekBarChangeListener(seekBarListener);
			  
		seekBarBright = (SeekBar) findViewById(R.id.seekBright);
		seekBarBright.setProgress(30);
		SeekBar.OnSeekBarChangeListener seekBarBrightListener = new SeekBar.OnSeekBarChangeListener() {
				
			 public void onStopTrackingTouch(SeekBar seekBar) {
				 applyContrastMethod();
			   }
	
			 public void onStartTrackingTouch(SeekBar seekBar) {
			   }
	
			 public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
				 		brightValue = progress-30;
				   }
	
			  };
		seekBarBright.setOnSeekBarChangeListener(seekBarBrightListener);
		
		seekBarColors = (SeekBar) findViewById(R.id.seekColors);
		colorsValue = 20;
		seekBarColors.setProgress(colorsValue);
		SeekBar.OnSeekBarChangeListener seekBarColorsListener = new SeekBar.OnSeekBarChangeListener() {
			 	// Releasing the colors slider runs applyPoster, which also reapplies the current
			 	// brightness and contrast offsets.
			 	public void onStopTrackingTouch(SeekBar seekBar) {
			 			applyPoster();
				   		}
	
			   	public void onStartTrackingTouch(SeekBar seekBar) {
				   }
	
			   	public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
			   		colorsValue = progress;
				   }
	
			  };
		seekBarColors.setOnSeekBarChangeListener(seekBarColorsListener);
		
		ImageButton resetVals = (ImageButton) findViewById(R.id.btnResetVals);
		// Puts the sliders and offsets back to their neutral values and shows the preset result
		// again without running any filter.
		resetVals.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				seekBarBright.setProgress(30);
				seekBarContrast.setProgress(30);
				seekBarColors.setProgress(20);
				contrastValue = brightValue = 0;
				colorsValue = 20;
				lastStepContrast = false;
				reconstructImage();
			}
		});
	}

	/**
	 * Posterizes finalImage to colorsValue levels. Contrast and brightness are applied when either
	 * offset is nonzero; otherwise the posterized pixels are shown as they are.
	 */
	private void applyPoster(){
		showSpinner();
		new Thread(new Runnable() {
		     public void run() {
		    	 // Set before the work finishes, so a save during processing already targets
		    	 // contrastFilter.
		    	 lastStepContrast = true;
				 // With no preset picked yet, the original acts as the base image.
				 if (finalImage == null) {
		    		 finalImage = originalImage;
		    	 }
				 int src[] = AndroidUtils.bitmapToIntArray(finalImage);
				 PosterizeFilter posterize = new PosterizeFilter();
				 posterize.setNumLevels(colorsValue);
				 // Skips posterizing at the neutral count of 20, so only the contrast step, if
				 // any, changes the pixels.
				 if (colorsValue != 20) {
					 src = posterize.filter(src, mImageWidth, mImageHeight);
				 }
				 final Bitmap result;
				 if (brightValue != 0 || contrastValue != 0) { 	
						float brightness = adjustContrastValue(brightValue);
						float contrast = adjustContrastValue(contrastValue);
						result = applyContrast(src, contrast, brightness);
				 } else {
					 result = Bitmap.createBitmap(src, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
				 } 
				 imgPlaceholder.post(new Runnable() {
					  public void run() {
						  // The old adjustment result is recycled before the new one is shown, on
						  // the UI thread.
						  recycleThis();
						  contrastFilter = result;
						  imgPlaceholder.setImageBitmap(contrastFilter);
						  closeSpinner();
						  }
					});
		     }}).start();
		
		
	}
	
	/**
	 * Rebuilds contrastFilter from finalImage with the current brightness and contrast
	 * multipliers, and applyContrast then posterizes when colorsValue is not 20.
	 */
	private void applyContrastMethod() {
		showSpinner();
		new Thread(new Runnable() {
		     public void run() {
			lastStepContrast = true;
				float brightness = adjustContrastValue(brightValue);
				float contrast = adjustContrastValue(contrastValue);
			 	if (finalImage == null) {
		    		 finalImage = originalImage;
		    	 }
			 	int src[] = AndroidUtils.bitmapToIntArray(finalImage);
			 	final Bitmap result = applyContrast(src, contrast, brightness);
			 	imgPlaceholder.post(new Runnable() {
					  public void run() {
						  recycleThis();
						  contrastFilter = result;
						  imgPlaceholder.setImageBitmap(contrastFilter);
						  closeSpinner();
						  }
					});
		      }
		}).start();
	}
	
	/**
	 * Runs the contrast filter on the given pixels, posterizes them to colorsValue levels unless
	 * that value is 20, and wraps the result in a new ARGB_8888 bitmap of the original's size.
	 */
	private Bitmap applyContrast(int[] src, float contrast, float bright) {
		ContrastFilter filter = new ContrastFilter();
		filter.setBrightness(bright);
		filter.setContrast(contrast);
		int[] pixels = filter.filter(src, mImageWidth, mImageHeight);
		if (colorsValue != 20) {
			 PosterizeFilter posterize = new PosterizeFilter();
			 posterize.setNumLevels(colorsValue);	
			 pixels = posterize.filter(pixels, mImageWidth, mImageHeight);
		}
		return Bitmap.createBitmap(pixels, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
	}
	
	// Maps a slider offset to a multiplier around 1
	private float adjustContrastValue(float value) {
		// Positive offsets scale by tenths and negative ones by thirtieths: 10 gives 2.0, -15
		// gives 0.5, -30 gives 0, and 0 gives 1.
		return value == 0 ? 1 : value > 0 ? (1 + (value/10)) : (1 + (value/30));
	}
	
	/**
	 * Shows filteredBitmap again, or originalImage if no preset has been applied, and makes it
	 * finalImage.
	 */
	private Bitmap reconstructImage() {
		if (filteredBitmap != null){
			finalImage = filteredBitmap;
		} else {
			finalImage = originalImage;
		}
		
		imgPlaceholder.setImageBitmap(finalImage);
		return finalImage;
	}
	
	private void initializeShareSave(){
		Button btnSave = (Button) findViewById(R.id.btnSavaA);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finalImage is set only once a preset has been picked or an adjustment has run,
				// so before that the user gets a prompt instead of a save.
				if (finalImage != null) {
					saveImageToLocal(true);
				} else { Toast.makeText(getApplicationContext(), R.string.modify_first,
						Toast.LENGTH_SHORT).show(); }
			}
		});
		
		Button btnShare = (Button) findViewById(R.id.btnShareA);
		btnShare.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (finalImage != null) {
					// Saves silently first; createShareIntent then opens a chooser with the saved
					// file as EXTRA_STREAM.
					createShareIntent("image/*", "Hello", false);
				} else { Toast.makeText(getApplicationContext(), R.string.modify_first,
						Toast.LENGTH_SHORT).show(); }

			}
		});
	}
	
	/**
	 * Frees the previous adjustment result before it is replaced; the field itself is not cleared
	 * here, because every caller assigns it right after.
	 */
	private void recycleThis(){

		if (contrastFilter != null) {
			contrastFilter.recycle();
		}
	}
}
