/*
 * Lets the user type a 16-character pairing key into four 4-character boxes, starts remote pairing
 * with it, and shows the progress in a GatewayView. Each box has its own listener that moves focus
 * to the neighbouring boxes and calls updateUiState after every edit, and updateUiState enables OK
 * only when the boxes hold 16 characters. startPairing stores the dashed key in mPairingKey, and
 * pairing events are handled only when their tag equals that key. Events and home-list updates are
 * received only between onStart and onStop. After PAIRED, the home is selected and its id is kept,
 * so later home-list updates redraw the view from that home.
 */
package com.raltatro.athome.center.ui.connection;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.pairing.HomePairingEvent;
import com.raltatro.athome.center.protocol.pairing.HomePairingManager;
import com.google.common.eventbus.Subscribe;

import java.util.List;

public class GatewayRemotePairingActivity extends BaseActivity implements HomeManager.HomeListListener {
    protected static final String TAG = "GatewayRemotePairingActivity";

    private View mMessageGroup;
    private EditText mKey1;
    private EditText mKey2;
    private EditText mKey3;
    private EditText mKey4;

    private GatewayView mGatewayView;

    private Button mOkCancelButton;
    private Button mTryAgainButton;

    /**
     * Dashed key of the pairing in progress, or null when no pairing has started. When it is
     * non-null, OK/Cancel finishes the activity and updateUiState looks up the last pairing event
     * for this key.
     */
    private String mPairingKey = null;
    /**
     * Home id string, stored 500 ms after a PAIRED event. onHomeListUpdated redraws the view only
     * for the paired home whose id equals it.
     */
    private String mPairedHomeId = null;

    /**
     * Created when the activity is constructed and used only to delay selecting the home after a
     * PAIRED event.
     */
    private Handler mDelayUiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring both values lets the updateUiState call in onStart show the pairing state
        // again after recreation, instead of the empty key boxes.
        if(savedInstanceState != null) {
            mPairingKey = savedInstanceState.getString("mPairingKey", mPairingKey);
            mPairedHomeId = savedInstanceState.getString("mPairedHomeId", mPairedHomeId);
        }

        setContentView(R.layout.activity_gateway_remote_pairing);

        mMessageGroup = findViewById(R.id.message_group);

        mGatewayView = (GatewayView)findViewById(R.id.gatewayView);

        mKey1 = (EditText)findViewById(R.id.key1);
        mKey2 = (EditText)findViewById(R.id.key2);
        mKey3 = (EditText)findViewById(R.id.key3);
        mKey4 = (EditText)findViewById(R.id.key4);

        // Box 1 gets no previous box and box 4 gets no next box, so focus never moves past either
        // end of the row.
        MyTextWatcherListener t1 = new MyTextWatcherListener(null, mKey2);
        MyTextWatcherListener t2 = new MyTextWatcherListener(mKey1, mKey3);
        MyTextWatcherListener t3 = new MyTextWatcherListener(mKey2, mKey4);
        MyTextWatcherListener t4 = new MyTextWatcherListener(mKey3, null);

        mKey1.addTextChangedListener(t1);
        mKey1.setOnKeyListener(t1);
        mKey1.setOnEditorActionListener(t1);
        mKey2.addTextChangedListener(t2);
        mKey2.setOnKeyListener(t2);
        mKey2.setOnEditorActionListener(t2);
        mKey3.addTextChangedListener(t3);
        mKey3.setOnKeyListener(t3);
        mKey3.setOnEditorActionListener(t3);
        mKey4.addTextChangedListener(t4);
        mKey4.setOnKeyListener(t4);
        mKey4.setOnEditorActionListener(t4);

        mOkCancelButton = (Button)findViewById(R.id.buttonOkCancel);
        mOkCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPairingKey != null) {
					// pairing already started ==> leave
		            finish();
				} else {
					// not pairing yet ==> try pairing
		            // Hide softkeyboard
		            InputMethodManager inputManager =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            if (inputManager != null) {
		                inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		            }
		            
		            startPairing();
				}
			}
		});

        // Try Again clears the key, so updateUiState shows the input boxes again. The typed text
        // is kept, so OK is enabled at once if the boxes still hold 16 characters.
        mTryAgainButton = (Button)findViewById(R.id.buttonTryAgain);
        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPairingKey = null;
                updateUiState(null);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("mPairingKey", mPairingKey);
        outState.putString("mPairedHomeId", mPairedHomeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are removed in onStop, so anything that arrives while stopped is missed. The
        // updateUiState(null) call catches up from HomePairingManager's last event for
        // mPairingKey.
        GlobalEventBus.register(this);
        HomeManager.getInstance().addHomeListListener(this);
        updateUiState(null);
    }

    @Override
    protected void onStop() {
        GlobalEventBus.unregister(this);
        HomeManager.getInstance().removeHomeListListener(this);
        super.onStop();
    }

    @Subscribe
    public void onHomePairingEvent(final HomePairingEvent event) {
        Log.d(TAG, "onHomePairingEvent state=" + event.getState() + " tag=" + event.getTag());
        // Events whose tag differs from the current key are ignored. Before any pairing has
        // started, every event is ignored.
        if(mPairingKey != null && mPairingKey.equals(event.getTag())) {
            if(event.getState() == HomePairingEvent.State.PAIRED) {
                Log.d(TAG, "onHomePairingEvent PAIRED");
                // The result is set before the user closes the screen, so the caller sees success
                // whichever button finishes the activity.
                setResult(RESULT_OK);
                // Delay UI in order to get the 'pairing success'  state update visible
                updateUiState(event);
                // The home is selected and its id stored only after 500 ms. Until then the
                // pairing-success state set just above stays on screen, and home-list updates do
                // not yet redraw the view from this home.
                mDelayUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Select this home in home list
                        HomeManager.getInstance().setSelectedHome(event.getHome(), GatewayRemotePairingActivity.this);
                        
                        // Keep the paired home ID to find this home when the home list gets updated
                        mPairedHomeId = event.getHome().getHomeId().toString();
                    }
                }, 500);
            } else {
                updateUiState(event);
            }
        }
    }

    private void updateUiState(HomePairingEvent event) {
        Log.d(TAG, "updateUiState  " + event);
        // With no event passed in, the state comes from the last event recorded for the current
        // key. It stays null when no pairing has started, which gives the input layout.
        if(event == null && mPairingKey != null)
            event = HomePairingManager.getInstance().getLastEvent(mPairingKey);

        Log.d(TAG, "updateUiState' " + event);
        // Enable/Disable key inputs depending on pairing state
        if(event == null) {
            // No pairing: show editText boxes, hide gateway view and hide 'try again' button
            mMessageGroup.setVisibility(View.VISIBLE);
            mKey1.setEnabled(true);
            mKey2.setEnabled(true);
            mKey3.setEnabled(true);
            mKey4.setEnabled(true);
            mGatewayView.setVisibility(View.GONE);
            // Set ok/cancel button to pair: 'ok'
            mOkCancelButton.setText(android.R.string.ok);
            // Hide try again button for now
            mTryAgainButton.setVisibility(View.GONE);
            // Enable ok button only when the full key is entered
            mOkCancelButton.setEnabled(getFullKey().length() != 16 ? false : true);
        } else {
            // Set pairing: show gateway view and hide editText boxes
            mMessageGroup.setVisibility(View.GONE);
            mKey1.setEnabled(false);
            mKey2.setEnabled(false);
            mKey3.setEnabled(false);
            mKey4.setEnabled(false);

            // Show gateway view with the pairing state
            mGatewayView.setVisibility(View.VISIBLE);
            mGatewayView.update(event);

            // Enable ok/cancel button
            mOkCancelButton.setEnabled(true);
            // Only PAIRED labels the button OK; every other state shows Cancel. Both labels finish
            // the activity, because mPairingKey is set in this branch.
            if(event.getState() == HomePairingEvent.State.PAIRED) {
                // Set button to ok
                mOkCancelButton.setText(android.R.string.ok);
            } else {
                // Set button to cancel
                mOkCancelButton.setText(android.R.string.cancel);
            }
            
            // Try Again appears only for REQUESTING_PAIRING_FAILED. Other failures, such as
            // FAILED_INVALID_HOME, leave only Cancel.
            if(event.getState() == HomePairingEvent.State.REQUESTING_PAIRING_FAILED) {
                // Show try again button
                mTryAgainButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the boxes with no separators. A length of 16 gates both the OK button and the Done
     * action.
     */
    private String getFullKey() {
        return mKey1.getText().toString() + mKey2.getText().toString() + mKey3.getText().toString() + mKey4.getText().toString();
    }

    /**
     * Example: ABCD, EFGH, IJKL and MNOP give "ABCD-EFGH-IJKL-MNOP". This dashed form is the value
     * sent for pairing and matched against event tags.
     */
    private String getFullKeyWithDash() {
        String res = mKey1.getText().toString() + "-" + mKey2.getText().toString() + "-" + mKey3.getText().toString() + "-" + mKey4.getText().toString();
        Log.d(TAG, "getFullKeyWithDash = " + res);
        return res;
    }

    private void startPairing() {
        Log.d(TAG, "startPairing");
        // The key is stored before pairWithToken is called, so any event posted during the call
        // already matches in onHomePairingEvent.
        mPairingKey = getFullKeyWithDash();
        // The same key is also passed as the last argument. onHomePairingEvent compares event tags
        // with mPairingKey.
        HomeManager.getInstance().pairWithToken(mPairingKey, GatewayPairingModeActivity.getRemoteName(), this, mPairingKey);
    }

    /**
     * One instance per box acts as its text watcher, key listener and editor-action listener, and
     * moves focus to mNext or mPrev.
     */
    private class MyTextWatcherListener implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener {
        private final EditText mPrev;
        private final EditText mNext;

        public MyTextWatcherListener(EditText prev, EditText next) {
            mPrev = prev;
            mNext = next;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged");
            // Move focus to the next editText when 4th character of a sub-key is entered
            if(mNext != null && s.length() == 4) {
                mNext.requestFocus();
            } else if(mPrev != null && s.length() == 0) {
                mPrev.requestFocus();
            }
            // Enable or not ok button: enable only if all characters are entered
            updateUiState(null);
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            Log.d(TAG, "onKey "+keyCode);
            // Delete key events are not consumed, so the character is still erased. Focus moves
            // back only on key down in an empty box, and not from the first box.
            if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && ((EditText)view).getText().length() == 0) {
                // On delete go back to previous text box
                if(mPrev != null)
                    mPrev.requestFocus();
            }
            return false;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Log.d(TAG, "onEditorAction "+actionId+" "+event);
            // Start pairing process if the "done" action is activated and the full key is entered
            if(actionId == EditorInfo.IME_ACTION_DONE && getFullKey().length() == 16) {
                // Launch pairing
                startPairing();
                // Pairing starts here, but returning false leaves the Done action to the editor's
                // own handling.
                return false;
            }

            return false;
        }

    }

    @Override
    public void onHomeListUpdated(List<Home> homeList) {
        Log.d(TAG, "onHomeListUpdated ------------------------------------------");
        for(Home h : homeList)
            Log.d(TAG, "onHomeListUpdated " + h);
        
        for(Home h : homeList) {
            Log.d(TAG, "onHomeListUpdated: mPairedHomeId="+mPairedHomeId+" | h.getHomeId()="+h.getHomeId().toString());
            
            // A null mPairedHomeId never matches. Once it is set, list updates for that paired
            // home switch the view from the pairing-event display to the home's own state.
            if(h.isPaired() && h.getHomeId().toString().equals(mPairedHomeId)) {
                mGatewayView.update(h);
            }
        }
    }
}
