/*
 * Adapter over a caller's list of EffectContainer. Count, item and view all read that same list on
 * each call, and an item's id is just its position.
 */
package com.pelnefen.nguyen.hdrimages.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnefen.nguyen.hdrimages.R;

import java.util.List;

/**
 * Feeds the effect strip: each item shows its preview above its name, and getItem returns the
 * EffectContainer.
 */
public class EffectsListAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so changes the caller makes to the list appear here.
	 */
	private List<EffectContainer> effects;
	private Context context;

	public EffectsListAdapter(List<EffectContainer> effects, Context context) {
		this.effects = effects;
		this.context = context;
	}

	@Override
	public int getCount() {
		return effects.size();
	}

	@Override
	public Object getItem(int position) {
		return effects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled view when one is given and inflates effect_item otherwise; passing
		// false keeps the new view out of parent while still taking the parent's layout params.
		View item = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.effect_item, parent, false);
		// setText with an int treats it as a string resource id, so nameId must be one.
		EffectContainer effect = effects.get(position);
		((ImageView) item.findViewById(R.id.effectPreview)).setImageBitmap(effect.getPreview());
		((TextView) item.findViewById(R.id.effectName)).setText(effect.getNameId());
		return item;
	}
}
