/*
 * Plays two independent looping help animations for a movement tag. In one, a tag slides along a
 * door that opens and closes; in the other, a tag shakes beside a motion icon. A continue button
 * forwards the peripheral type and uid from the arguments to the next step. Each loop has its own
 * step counter, runnable and animator listener, but both share one Handler and one stop flag.
 * Delayed posts or animation end callbacks advance each loop; onResume restarts both loops and
 * onPause halts them.
 */
package com.raltatro.athome.center.wizard;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;

public class HelpMovementTagWizardFragment extends WizardFragment {

  private PeripheralType mPeripheralType;
  private String mPeripheralUid;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle bundle = getArguments();
    mPeripheralType = (PeripheralType) bundle.getSerializable("type");
    mPeripheralUid = bundle.getString("uid");

    View v = inflater.inflate(R.layout.wizardfragment_help_movementtag, null);

    View button = v.findViewById(R.id.continue_btn);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", mPeripheralType);
        bundle.putString("uid", mPeripheralUid);
        goToNextStep(bundle);
      }
    });

    mDoorIv = (ImageView) v.findViewById(R.id.door);
    mMovingTagIv = (ImageView) v.findViewById(R.id.movingtag);
    mMotionIv = (ImageView) v.findViewById(R.id.motion);
    mShakingTagIv = (ImageView) v.findViewById(R.id.shakingtag);

    // The density converts the dp distances of the animations into pixels. For example, with
    // density 2.0 the 60 dp door slide becomes 120 pixels.
    mDensity = getResources().getDisplayMetrics().density;

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both counters are reset and both loops start. onPause cancels the running animations, whose
    // end listeners post at once, before it removes the callbacks.
    mAnimationStopped = false;
    mDoorAnimationCurrentStep = 0;
    mAnimationHandler.post(mDoorAnimationRunnable);
    mShakeAnimationCurrentStep = 0;
    mAnimationHandler.post(mShakeAnimationRunnable);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The flag is set first, so any step that still runs afterwards returns without posting or
    // animating.
    mAnimationStopped = true;
    mMovingTagIv.animate().cancel();
    mShakingTagIv.animate().cancel();
    mAnimationHandler.removeCallbacks(mDoorAnimationRunnable);
    mAnimationHandler.removeCallbacks(mShakeAnimationRunnable);
  }

  // ANIMATION
  private float mDensity = 1.0f;
  private ImageView mDoorIv;
  private ImageView mMotionIv;
  private ImageView mMovingTagIv;
  private ImageView mShakingTagIv;

  private Handler mAnimationHandler = new Handler();
  private boolean mAnimationStopped = false;

  private int mDoorAnimationCurrentStep = 0;
  private Runnable mDoorAnimationRunnable = new Runnable() {
    @Override
    public void run() {
      // The step runs before the counter is incremented, so the next post of this runnable sees
      // the following step number.
      doorAnimatioStep();
      mDoorAnimationCurrentStep++;
    }
  };

  Animator.AnimatorListener mDoorAnimatorListener = new Animator.AnimatorListener() {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      // Posting the runnable when the slide ends advances the door loop to its next step.
      mAnimationHandler.post(mDoorAnimationRunnable);
    }
  };

  private void doorAnimatioStep() {
    if (!mAnimationStopped) {
      switch (mDoorAnimationCurrentStep) {
      case 0:
        // first step
        mAnimationHandler.postDelayed(mDoorAnimationRunnable, 2000);
        mDoorIv.setImageResource(R.drawable.motion_door_1);
        break;

      case 1:
        // trigger opening of door
        mMovingTagIv.animate().translationX(60.0f * mDensity).setDuration(1000)
            .setInterpolator(new DecelerateInterpolator()).setListener(mDoorAnimatorListener).start();
        // This step posts nothing itself; the loop continues only when the 1 s decelerating slide
        // ends and its listener posts the runnable.
        mDoorIv.setImageResource(R.drawable.motion_door_2);
        break;

      case 2:
        // Wait a bit
        mAnimationHandler.postDelayed(mDoorAnimationRunnable, 1000);
        break;

      case 3:
        // close door
        mMovingTagIv.animate().translationX(0).setDuration(1000).setInterpolator(new AccelerateInterpolator())
            .setListener(mDoorAnimatorListener).start();
        break;

      // Step 4 wraps to step 0 and runs it at once. The cycle repeats: wait 2 s, slide out over 1
      // s, hold for 1 s, slide back over 1 s.
      default:
        mDoorAnimationCurrentStep = 0;
        doorAnimatioStep();
        break;
      }
    }
  }

  private int mShakeAnimationCurrentStep = 0;
  private Runnable mShakeAnimationRunnable = new Runnable() {
    @Override
    public void run() {
      shakeAnimatioStep();
      mShakeAnimationCurrentStep++;
    }
  };

  Animator.AnimatorListener mShakeAnimatorListener = new Animator.AnimatorListener() {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      mAnimationHandler.post(mShakeAnimationRunnable);
    }
  };

  private void shakeAnimatioStep() {
    if (!mAnimationStopped) {
      switch (mShakeAnimationCurrentStep) {
      case 0:
        // first step
        mAnimationHandler.postDelayed(mShakeAnimationRunnable, 2000);
        mMotionIv.setImageResource(R.drawable.motion_shake_1);
        break;

      case 1:
        // trigger shaking
        mShakingTagIv.animate().translationX(8.0f * mDensity).setDuration(1000)
            .setInterpolator(new CycleInterpolator(4.5f)).setListener(mShakeAnimatorListener).start();
        mMotionIv.setImageResource(R.drawable.motion_shake_2);
        break;

      // Step 2 wraps to step 0, which restores the still image and waits 2 s before the next
      // shake.
      default:
        mShakeAnimationCurrentStep = 0;
        shakeAnimatioStep();
        break;
      }
    }
  }
}
