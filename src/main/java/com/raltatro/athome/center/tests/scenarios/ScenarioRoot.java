/*
 * Serves a list of test steps as the rows of an Android list for one peripheral. setInfos binds
 * the peripheral, lets the subclass fill the step list, and registers this adapter as the
 * data-change listener of each step. Any step change then refreshes the whole list on the UI
 * thread.
 */
package com.raltatro.athome.center.tests.scenarios;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.raltatro.athome.center.tests.peripherals.BleBasePeripheral;
import com.raltatro.athome.center.tests.steps.StepRoot;

import java.util.ArrayList;

/**
 * Base Scenario
 */
public abstract class ScenarioRoot extends BaseAdapter implements StepRoot.OnDataChangedListener {

	protected Context mContext;
	/** Inflater to get interface */
	protected LayoutInflater mInflater;
	
	/** Step list*/
	protected ArrayList<StepRoot> mSteps;
	
	/** Peripheral instance*/
	protected BleBasePeripheral mPeripheral;
	
	/**
	 * Constructor of {@link ScenarioRoot}   
	 * @param context of application.
	 */
	public ScenarioRoot(Context context){
		mContext = context;
		
		mInflater = LayoutInflater.from(context);
		
		mSteps = new ArrayList<StepRoot>();
	}
	
	public void setInfos(BleBasePeripheral lPeripheral){
		mPeripheral = lPeripheral;
		addSteps();
		for (int i=0; i<mSteps.size(); i++){
			StepRoot s = mSteps.get(i);
			s.registerOnDataChangedListener(this);
		}
		// Refreshes once right away so the rows built by addSteps appear.
		onDataChanged();
	}
	
	/**
	 * Define list of steps   
	 */
	protected abstract void addSteps();
	
	/**
	 * Update UI 
	 */
	@Override
	public void onDataChanged() {
		// The context must be an Activity, or the cast throws. notifyDataSetChanged has to run on
		// the UI thread, but step callbacks may arrive on other threads.
		if (mContext != null){
			((Activity)mContext).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					notifyDataSetChanged();	
				}
			});
		}
	}

}
