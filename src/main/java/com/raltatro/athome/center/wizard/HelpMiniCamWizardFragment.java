/*
 * Plays a looping help animation for a camera peripheral: highlighted text, a dot sliding along a
 * line, and a progress counter rising in tens to 100. A continue button forwards the peripheral
 * type and uid from the arguments to the next step. A step counter drives a switch, and each step
 * either posts the runnable again after a delay or starts a view animation whose end listener
 * posts it. onResume restarts at step 0 and onPause stops the loop.
 */
package com.raltatro.athome.center.wizard;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;

public class HelpMiniCamWizardFragment extends WizardFragment {

  private PeripheralType mPeripheralType;
  private String mPeripheralUid;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle bundle = getArguments();
    // The arguments must hold "type" and "uid". They are kept in fields so the click handler can
    // build a new bundle holding only those two values.
    mPeripheralType = (PeripheralType) bundle.getSerializable("type");
    mPeripheralUid = bundle.getString("uid");

    View v = inflater.inflate(R.layout.wizardfragment_help_minicam, null);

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

    // Views used by the animation
    mText1 = v.findViewById(R.id.text1);
    mText2 = v.findViewById(R.id.text2);
    mLineIv = (ImageView) v.findViewById(R.id.line);
    mDotIv = (ImageView) v.findViewById(R.id.dot);
    mRectIv = (ImageView) v.findViewById(R.id.rect);
    mMinicamIv = (ImageView) v.findViewById(R.id.minicam);
    mProgress = v.findViewById(R.id.progress);
    mProgressValueTv = (TextView) v.findViewById(R.id.progress_value);

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clearing the flag before posting lets animatioStep act again after a pause, and resetting
    // the counter restarts the sequence from its first frame.
    mAnimationStopped = false;
    mAnimationCurrentStep = 0;
    mAnimationHandler.post(mAnimationRunnable);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Running view animations are cancelled first. Their end listener posts the runnable again at
    // once, and removeCallbacks below drops that post.
    mAnimationStopped = true;
    mDotIv.animate().cancel();
    mRectIv.animate().cancel();
    mAnimationHandler.removeCallbacks(mAnimationRunnable);
  }

  // ANIMATION
  private View mText1;
  private View mText2;
  private ImageView mLineIv;
  private ImageView mDotIv;
  private ImageView mRectIv;
  private ImageView mMinicamIv;
  private View mProgress;
  private TextView mProgressValueTv;

  private Handler mAnimationHandler = new Handler();
  private boolean mAnimationStopped = false;
  private int mAnimationCurrentStep = 0;
  private Runnable mAnimationRunnable = new Runnable() {
    @Override
    public void run() {
      // The step runs before the increment, so the next post of this runnable executes the
      // following step.
      animatioStep();
      mAnimationCurrentStep++;
    }
  };

  Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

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
      // Only the end of an animation advances the loop; a delayed post is not involved for the
      // sliding steps.
      mAnimationHandler.post(mAnimationRunnable);
    }
  };

  private void animatioStep() {
    if (!mAnimationStopped) {
      switch (mAnimationCurrentStep) {
      case 0:
        // first step
        mText1.setAlpha(1.0f);
        mText2.setAlpha(0.3f);
        mProgress.setVisibility(View.INVISIBLE);
        mDotIv.setVisibility(View.INVISIBLE);
        mDotIv.setTranslationX(0);
        mRectIv.setVisibility(View.INVISIBLE);
        mRectIv.setTranslationX(0);
        mMinicamIv.setImageResource(R.drawable.minicam_1);
        mAnimationHandler.postDelayed(mAnimationRunnable, 1000);
        break;

      case 1:
        // trigger filling minicam
        mDotIv.setVisibility(View.VISIBLE);
        // The dot moves the line's width less its own width, plus 200 pixels more, so it travels
        // past the end of the line within 500 ms.
        float translation = mLineIv.getWidth() - mDotIv.getWidth() + 200;
        mDotIv.animate().translationX(translation)
            .setDuration(500).setInterpolator(null).setListener(mAnimatorListener).start();
        break;

      case 2:
        // Wait a bit
        mDotIv.setVisibility(View.INVISIBLE);
        mMinicamIv.setImageResource(R.drawable.minicam_2);
        mAnimationHandler.postDelayed(mAnimationRunnable, 400);
        break;

      case 3:
        // switch to next text and switch picture
        mMinicamIv.setImageResource(R.drawable.minicam_1);
        mText1.animate().alpha(0.3f).start();
        mText2.animate().alpha(1.0f).start();
        mAnimationHandler.postDelayed(mAnimationRunnable, 1500);
        break;

      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        // animate progressbar
        mProgressValueTv.setText(""+ (mAnimationCurrentStep - 4) * 10);
        mProgress.setVisibility(View.VISIBLE);
        mRectIv.setTranslationX(0);
        mRectIv.setVisibility(View.VISIBLE);
        // The value is negative so the rectangle moves left, over the same distance the dot
        // travels right in step 1.
        float translation2 = -(mLineIv.getWidth() - mRectIv.getWidth() + 200);
        mRectIv.animate().translationX(translation2)
            .setDuration(500).setInterpolator(null).setListener(mAnimatorListener).start();
        break;

      case 14:
        // Reset minicam
        mProgressValueTv.setText("100");
        mRectIv.setVisibility(View.INVISIBLE);
        mAnimationHandler.postDelayed(mAnimationRunnable, 1000);
        break;

      // Step 15 wraps to step 0 and runs it at once, which shows the first frame and posts with a
      // 1 s delay. The runnable then increments the counter to 1, so the next post continues with
      // step 1.
      default:
        mAnimationCurrentStep = 0;
        animatioStep();
        break;
      }
    }
  }
}
