/*
 * A TabLayout that reads a font path from its XML attributes at inflation and applies it through
 * Calligraphy to the text of each tab as the tab is added.
 */
package com.lanbetro.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanbetro.R;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public final class FontAwareTabLayout extends TabLayout {
	private String fontPath;

	public FontAwareTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		fontPath = pullFontPathFromView(context, attrs, new int[]{R.attr.fontPath});
	}

	/**
	 * Resolves the attribute's entry name from its id, then reads that name from attrs with no
	 * namespace. A resource reference yields the referenced string, and a literal yields the raw
	 * text. Missing attrs or ids, or an unknown id, yield null.
	 */
	static String pullFontPathFromView(Context context, AttributeSet attrs, int[] attributeId) {
		if (attributeId == null || attrs == null) return null;

		final String attributeName;

		try {
			attributeName = context.getResources().getResourceEntryName(attributeId[0]);
		} catch (Resources.NotFoundException e) {
			return null;
		}

		int resourceId = attrs.getAttributeResourceValue(null, attributeName, -1);
		return resourceId > 0 ? context.getString(resourceId) : attrs.getAttributeValue(null, attributeName);
	}

	@Override
	public void addTab(Tab tab, int position, boolean setSelected) {
		super.addTab(tab, position, setSelected);
		// Child 0 is the strip that holds the tab views, so the new tab's view sits at the tab's
		// position inside it.
		ViewGroup mainView = (ViewGroup) getChildAt(0);
		ViewGroup tabView = (ViewGroup) mainView.getChildAt(tab.getPosition());

		int tabChildCount = tabView.getChildCount();
		for (int i = 0; i < tabChildCount; i++) {
			View tabViewChild = tabView.getChildAt(i);
			if (tabViewChild instanceof TextView) CalligraphyUtils.applyFontToTextView(getContext(), (TextView) tabViewChild, fontPath);
		}
	}
}
