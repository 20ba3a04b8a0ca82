package com.raltatro.athome.center.ui.managedview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;

import java.util.List;

/**
 * Builds a standalone view outside any adapter cache. Only the view is returned, not the
 * ManagedView.
 */
public class VirtualManagedViewFactory{

	/**
	 * Create a view inflated from ManagedView.onCreateView. WARNING this view is not added to any layout.
	 * 
	 * @param context to use
	 * @param type UiElement type
	 * @param uidList uid of object linked to managedview.
	 * @return a View created by the ManagedView, or null if no UiElement could be created
	 */
	public static View create(Context context, String type, List<String> uidList){
		UiElement uiElem = UiElementFactory.create(type, uidList, 0L);
		if (uiElem != null){
			ManagedView managedView = uiElem.createNewManagedView(context);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Same lifecycle order as the adapters, so the view comes back already marked visible
			// and refreshed.
			managedView.onCreate(context);
			View res = managedView.onCreateView(context, layoutInflater, null);
			managedView.onPostCreate(context);
			managedView.setVisibility(true);
			managedView.onViewGetsVisible(context);
			return res;			
		}
		return null;
	}
}
