/*
 * Implements a slide-up compose screen where the user writes text with emotions, attaches images
 * and one voice recording, and picks an address, then hands the draft to a subclass through
 * onSubmitClicked. onCreate binds views and listeners; onPostCreate applies the intent's feature
 * flags, loads a draft from saved state, the intent or KV, drops files that no longer exist, and
 * starts a reverse-geocode lookup for the address. All inputs write into one shared LocalResult,
 * mLocalResult: the text watcher, the image and voice selector callbacks, the geocoder and the
 * address picker result. Cancelling with content and a non-zero edit code stores the draft in KV.
 * onDestroy removes the stored draft unless that cancel path ran.
 */
package com.fm1031.app.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.czfw.app.R;
import com.eco.lib_eco_im.ui.dialog.IMLoadingDialog;
import com.eco.lib_eco_im.ui.view.Emotion.EmotionEditText;
import com.eco.lib_eco_im.ui.view.Emotion.EmotionGrid;
import com.fm1031.app.abase.BaseApp;
import com.fm1031.app.activity.faq.SelectMyAdrress;
import com.fm1031.app.util.ImageViewRadioGroup;
import com.fm1031.app.util.KV;
import com.fm1031.app.util.LocationUtil;
import com.fm1031.app.util.Log;
import com.fm1031.app.util.ScreenUtil;
import com.fm1031.app.util.SoftKeyboardStateHelper;
import com.fm1031.app.util.StringUtil;
import com.fm1031.app.util.net.GsonUtil;
import com.fm1031.app.widget.BadgeView;
import com.fm1031.app.widget.ProgressWheel;
import com.fm1031.app.widget.RichInput.RIImageSelector;
import com.fm1031.app.widget.RichInput.RIVoiceSelector;
import com.fm1031.app.widget.ToastFactory;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.ArrayList;

/**
 * Subclasses supply only onSubmitClicked. The image and voice selectors report their changes back
 * through the two listener interfaces implemented here.
 */
public abstract class AbsRichInputActivity extends Activity
    implements RIImageSelector.ImageSelectChangeListener, RIVoiceSelector.VoiceSelectChangeListener {
  /**
   * intent, 存储本地已编辑的结果
   */
  public static final String EXTRA_DEFAULT_CONTENT = "extra_default_content";

  /**
   * intent, 存储本地已编辑的结果的key, 当本地结果为空时，从KV中获取
   */
  public static final String EXTRA_EDIT_CODE = "extra_edit_code";

  /**
   * intent, 是否添加语音，若此项为false, 隐藏语音按钮和语音选择区域
   */
  public static final String EXTRA_SELECT_VOICE = "extra_select_voice";

  /**
   * intent, 是否添加图片，若此项为false, 隐藏图片按钮和图片选择区域
   */
  public static final String EXTRA_SELECT_IMAGE = "extra_select_image";

  /**
   * intent, 是否添加地址，若此项为false, 隐藏地址
   */
  public static final String EXTRA_SELECT_ADDR = "extra_select_addr";

  public static final String EXTRA_RESULT = "extra_result";

  /**
   * intent, 保存被取消提交的已编辑结果
   */
  public static final String EXTRA_RESULT_CANCELED_SUBMIT = "extra_result_not_submit";

  /**
   * Result code set by onSubmitCanceled when a non-empty draft was kept under an edit code. It
   * differs from RESULT_CANCELED, so the caller can tell a kept draft from a plain cancel.
   */
  public static final int RESULT_CODE_CANCELED = 5656;

  public static final String TAG = "RichInput";

  /**
   * Computed once, when the class loads, from the application context. It is converted from dip to
   * pixels for every badge.
   */
  private final static int BADGE_SIZE = ScreenUtil.dip2px(BaseApp.mApp, 15);

  private final static int BADGE_MARGIN = ScreenUtil.dip2px(BaseApp.mApp, 2);

  private final static int BADGE_TEXT_SIZE = ScreenUtil.sp2px(BaseApp.mApp, 4);

  /**
   * Together with the edit code this forms the KV key, so edit code 42 is stored under
   * "rich_input_canceled_result_42".
   */
  private final static String PREF_KEY_CANCELED_RESULT_PREFIX = "rich_input_canceled_result_";

  /**
   * 本地保存的已输入的数据
   */
  private LocalResult mLocalResult;

  private View mBkgView;

  private View mRootView;

  private View mContainer;

  private EmotionEditText mEditor;

  private EmotionGrid mEmotionGrid;

  private RIImageSelector mImageSelector;

  private RIVoiceSelector mVoiceSelector;

  private View mAddrSelector;

  private TextView mAddrText;

  private ProgressWheel mAddrProgress;

  private ImageView mBtnImage;

  private ImageView mBtnVoice;

  private ImageView mBtnEmotion;

  private InputMethodManager mInputMethodManager;

  private SoftKeyboardStateHelper mKeyboardStateHelper;

  private Animation mAnimCover;

  private Animation mAnimUnCover;

  private BadgeView mBadgeImage;

  private BadgeView mBadgeVoice;

  private IMLoadingDialog mLoadingDialog;

  /**
   * Zero means no edit code was given, so no draft is read from KV or written to it.
   */
  private long mEditCode;

  /**
   * Set only when onSubmitCanceled stores a draft. onDestroy then keeps the KV entry and the
   * recording instead of clearing them.
   */
  private boolean mEditCanceled = false;

  private static final int AC_REQUEST_ADDR = 101;


  /**
   * One listener serves the nav buttons, the dimmed background, the address row and the three
   * bottom panel buttons.
   */
  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.nav_left_btn:
        case R.id.rich_input_bkg:
          // A tap outside the sheet is handled exactly like the back button in the nav bar.
          onSubmitCanceled(mLocalResult);
          break;

        case R.id.nav_right_btn:
          // Address alone does not make the result valid: at least one of text, images or a voice
          // recording is needed.
          if (mLocalResult.isValid()) {
            onSubmitClicked(mLocalResult);
          } else {
            ToastFactory.toast(AbsRichInputActivity.this, "还没有添加任何内容", "info");
          }

          break;

        case R.id.rich_input_addr_layout:
          Intent intent = new Intent(AbsRichInputActivity.this, SelectMyAdrress.class);
          startActivityForResult(intent, AC_REQUEST_ADDR);
          overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
          break;

        // Each panel case shows one panel, hides the other two and closes the keyboard. The panel
        // then fills the space the keyboard used, as sized by setSelectorHeight.
        case R.id.rich_input_btn_voice:
          mEmotionGrid.setVisibility(View.GONE);
          mImageSelector.setVisibility(View.GONE);
          mVoiceSelector.setVisibility(View.VISIBLE);
          mVoiceSelector.showStartAnim();
          toggleInputMethod(false);
          break;

        case R.id.rich_input_btn_image:
          mEmotionGrid.setVisibility(View.GONE);
          mImageSelector.setVisibility(View.VISIBLE);
          mVoiceSelector.setVisibility(View.GONE);
          toggleInputMethod(false);
          break;

        case R.id.rich_input_btn_emotion:
          mEmotionGrid.setVisibility(View.VISIBLE);
          mImageSelector.setVisibility(View.GONE);
          mVoiceSelector.setVisibility(View.GONE);
          toggleInputMethod(false);
          break;

        default:
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must provide every id looked up here, because the casts and the later calls
    // assume each view exists.
    setContentView(R.layout.activity_rich_input);
    mBkgView = findViewById(R.id.rich_input_bkg);
    mRootView = findViewById(R.id.rich_input_root);
    mContainer = findViewById(R.id.rich_input_selector_container);
    mEditor = (EmotionEditText) findViewById(R.id.rich_input_editor);
    mEmotionGrid = (EmotionGrid) findViewById(R.id.rich_input_emotion_grid);
    mImageSelector = (RIImageSelector) findViewById(R.id.rich_input_image_selector);
    mVoiceSelector = (RIVoiceSelector) findViewById(R.id.rich_input_voice_selector);
    mBtnVoice = (ImageView) findViewById(R.id.rich_input_btn_voice);
    mBtnImage = (ImageView) findViewById(R.id.rich_input_btn_image);
    mBtnEmotion = (ImageView) findViewById(R.id.rich_input_btn_emotion);
    mAddrSelector = findViewById(R.id.rich_input_addr_layout);
    mAddrText = (TextView) findViewById(R.id.rich_input_addr_text);
    mAddrProgress = (ProgressWheel) findViewById(R.id.rich_input_addr_progress);

    findViewById(R.id.nav_left_btn).setOnClickListener(mClickListener);
    findViewById(R.id.nav_right_btn).setOnClickListener(mClickListener);
    mBkgView.setOnClickListener(mClickListener);
    mAddrSelector.setOnClickListener(mClickListener);

    // Emotions picked in the grid are inserted into this editor.
    mEmotionGrid.setEmotionEditText(mEditor);
    mImageSelector.setActivity(this);
    mImageSelector.setImageSelectChangeListener(this);

    // 底下3个输入法选择按钮
    final ImageViewRadioGroup btnGroup = new ImageViewRadioGroup();
    // Each button is registered with the shared click listener and the same drawable for both
    // states. clearSelected is called on this group when the keyboard opens.
    btnGroup.addSelector(mBtnVoice, mClickListener, R.drawable.ic_chat_voice_p,
        R.drawable.ic_chat_voice_p);
    btnGroup.addSelector(mBtnImage, mClickListener, R.drawable.ic_chat_camera_normal,
        R.drawable.ic_chat_camera_normal);
    btnGroup.addSelector(mBtnEmotion, mClickListener, R.drawable.ic_chat_emote_normal,
        R.drawable.ic_chat_emote_normal);

    mEditor.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The null check matters because mLocalResult does not exist until onPostCreate. When
        // refreshEditContentUI sets restored text, this watcher writes the same text back into the
        // draft.
        if (mLocalResult != null) {
          mLocalResult.mText = s.toString();
        }
      }
    });

    // 监听键盘动作
    // 将表情区域的高度调整和键盘调整相同
    mKeyboardStateHelper = new SoftKeyboardStateHelper(this);
    // Starts from the last recorded keyboard height. setSelectorHeight replaces an implausibly
    // small value, such as an unmeasured one, with half the screen.
    final int keyboardHeight = mKeyboardStateHelper.getLastKeyboardHeight();
    setSelectorHeight(keyboardHeight);
    mKeyboardStateHelper.addStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
      @Override
      public void onSoftKeyboardOpened(int keyboardHeightInPx, boolean heightChanged) {
        // The panel container is resized only when the keyboard height changes, which keeps panels
        // and keyboard the same height.
        if (heightChanged) {
          Log.d(TAG, "soft keyboard height changed: " + keyboardHeightInPx);
          setSelectorHeight(keyboardHeightInPx);
        }

        // Opening the keyboard clears the selected panel button, since the keyboard now covers the
        // panel area.
        btnGroup.clearSelected();
      }

      @Override
      public void onSoftKeyboardClosed() {

      }
    });

    // The dim fades in from alpha 0 to 0.5 over 100 ms and fades out from 0.5 to 0 over 300 ms
    // when the sheet closes.
    mAnimCover = new AlphaAnimation(0, 0.5f);
    mAnimCover.setDuration(100);
    mAnimUnCover = new AlphaAnimation(0.5f, 0.0f);
    mAnimUnCover.setDuration(300);
    // The half-transparent black backdrop is applied 600 ms after creation, so the dim appears
    // after the screen has opened.
    mBkgView.postDelayed(new Runnable() {
      @Override
      public void run() {
        mBkgView.setBackgroundColor(Color.parseColor("#80000000"));
        mBkgView.startAnimation(mAnimCover);
      }
    }, 600);
  }

  /**
   * This runs after onRestoreInstanceState. A draft restored from saved state therefore wins over
   * the intent extra and over KV.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // 读取隐藏的真实状态
    if (!isSelectImageEnabled()) {
      mBtnImage.setVisibility(View.GONE);
      mImageSelector.setVisibility(View.GONE);
    }

    if (!isSelectVoiceEnabled()) {
      mBtnVoice.setVisibility(View.GONE);
      mVoiceSelector.setVisibility(View.GONE);
    } else {
      // The voice selector gets its create hook and listener only when voice input is enabled.
      mVoiceSelector.onActivityCreate(this);
      mVoiceSelector.setVoiceSelectChangeListener(this);
    }

    if (!isSelectAddressEnabled()) {
      mAddrSelector.setVisibility(View.GONE);
    }

    // 读取默认值，从intent和KV中分别读取
    if (mLocalResult == null) {
      mLocalResult = getIntent().getParcelableExtra(EXTRA_DEFAULT_CONTENT);
    }
    if (mLocalResult == null) {
      mEditCode = getIntent().getLongExtra(EXTRA_EDIT_CODE, 0);
      if (mEditCode != 0) {
        String jsonStr = KV.getString(PREF_KEY_CANCELED_RESULT_PREFIX + mEditCode, null);
        if (!TextUtils.isEmpty(jsonStr)) {
          // The JSON comes from onSubmitCanceled on an earlier visit with the same edit code.
          mLocalResult = GsonUtil.json2Object(jsonStr, LocalResult.class);
        }
      }
    }

    Log.d(TAG, "default edited content: " + mLocalResult + ", edit_code=" + mEditCode);

    if (mLocalResult != null) {
      // Images and the recording may have been deleted since the draft was saved, so missing files
      // are dropped before the selectors are filled.
      mLocalResult.trimResource();
      refreshEditContentUI(mLocalResult);
    } else {
      // An empty result is created so the later callbacks can write into it without null checks.
      mLocalResult = new LocalResult();
    }

    // 加载地址
    if (!this.isFinishing()) {
      // With the KV switch "location_is_open" off, no lookup runs and the row shows its
      // add-location prompt or label.
      if (KV.getBoolean("location_is_open", true)) {
        initAddr();
      } else {
        refreshAddrView(null);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    // mLocalResult is parcelled and the edit code saved, so both survive recreation and are read
    // back in onRestoreInstanceState.
    outState.putParcelable("local_result", mLocalResult);
    outState.putLong("edit_code", mEditCode);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    mLocalResult = savedInstanceState.getParcelable("local_result");
    mEditCode = savedInstanceState.getLong("edit_code");
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The voice selector is paused on every pause, for example while the address picker is open.
    mVoiceSelector.onActivityPaused();
  }

  @Override
  protected void onDestroy() {
    dismissLoadingDialog();
    mVoiceSelector.onActivityDestroy(this);

    // 清除编辑结果
    if ((mEditCode != 0) && !mEditCanceled) {
      KV.remove(PREF_KEY_CANCELED_RESULT_PREFIX + mEditCode);
      mVoiceSelector.deleteRecordFile();
    }

    super.onDestroy();
  }

  @Override
  public void finish() {
    super.finish();
    // Applied after finish so the sheet slides out toward the bottom.
    overridePendingTransition(R.anim.mis_slide_bottom_in, R.anim.mis_slide_bottom_out);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {
      // Every RESULT_OK result is forwarded to the image selector, including the address picker's.
      // The address is taken only for AC_REQUEST_ADDR with a non-empty "address" extra.
      mImageSelector.onActivityResult(requestCode, resultCode, data);

      if (requestCode == AC_REQUEST_ADDR && data != null && !StringUtil.empty(
          data.getStringExtra("address"))) {
        mLocalResult.mAddress = data.getStringExtra("address");
        refreshAddrView(mLocalResult.mAddress);
      }
    }
  }

  @Override
  public void onImageSelectChanged(ArrayList<String> imageList) {
    int count = imageList.size();
    Log.d(TAG, "onImageSelectChanged, image count=" + count);

    // The draft keeps a reference to the list the selector passed in. The badge is created on the
    // first change; three images show "3", and zero hides it.
    mLocalResult.mImagePaths = imageList;
    if (mBadgeImage == null) {
      mBadgeImage = generateBadgeView(mBtnImage);
    }

    mBadgeImage.setText(Integer.toString(count));

    if (count == 0) {
      mBadgeImage.hide();
    } else {
      mBadgeImage.show();
    }
  }

  @Override
  public void onVoiceSelectChanged(String voicePath, int voiceLength) {
    Log.d(TAG, "onVoiceSelectChanged, path=" + voicePath + ", length=" + voiceLength);

    mLocalResult.mVoicePath = voicePath;
    mLocalResult.mVoiceLength = voiceLength;
    if (mBadgeVoice == null) {
      mBadgeVoice = generateBadgeView(mBtnVoice);
      // The text is fixed at "1" because only one recording is held. A null path hides the badge
      // instead of changing its number.
      mBadgeVoice.setText(Integer.toString(1));
    }

    if (voicePath == null) {
      mBadgeVoice.hide();
    } else {
      mBadgeVoice.show();
    }
  }

  /**
   * Heights under a third of the screen are replaced by half of it. On a 1920 px screen the limit
   * is 640 px: an unmeasured height of 0 becomes 960 px, while a 700 px keyboard stays 700 px.
   */
  private void setSelectorHeight(int height) {
    int sh = ScreenUtil.getScreenHeight(this);
    if (height < sh / 3) {
      height = sh / 2;
    }

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    mContainer.setLayoutParams(lp);
  }

  // 加载地址
  private void initAddr() {
    // The spinner runs until refreshAddrView stops it, which happens on success and on failure
    // alike.
    mAddrProgress.spin();
    GeocodeSearch addrSearch = new GeocodeSearch(this);
    addrSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
      @Override
      public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int code) {
        Log.d(TAG, "get address result=" + regeocodeResult + ", code=" + code);
        // Success is AMapException.CODE_AMAP_SUCCESS. On failure or an exception, mAddress keeps
        // whatever it held before, such as a restored draft's address, and that is what gets shown.
        if (code == AMapException.CODE_AMAP_SUCCESS && regeocodeResult != null
            && regeocodeResult.getRegeocodeAddress() != null
            && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
          try {
            RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
            StringBuilder sb = new StringBuilder();
            // The label is the district, then the first road name if there is one, then "附近". With
            // no roads it is the district followed by "附近".
            sb.append(address.getDistrict());
            if (address.getRoads().size() > 0) {
              sb.append(regeocodeResult.getRegeocodeAddress().getRoads().get(0).getName());
            }
            sb.append("附近");
            mLocalResult.mAddress = sb.toString();
          } catch (Exception e) {
            Log.e(TAG, "get address fail", e);
          }
        }

        refreshAddrView(mLocalResult.mAddress);
      }

      @Override
      public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

      }
    });
    LatLonPoint latLonPoint =
        new LatLonPoint(LocationUtil.getLatitude(this), LocationUtil.getLongitude(this));
    // The query asks for a 200 m search radius around the current location, using the map
    // service's own coordinate type.
    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");
    addrSearch.getFromLocationAsyn(query);
  }

  private void refreshAddrView(String address) {
    mAddrProgress.stopSpinning();
    mAddrProgress.setVisibility(View.GONE);

    // An empty address and the "我的位置" placeholder both show the add-location prompt instead of a
    // place name.
    if (TextUtils.isEmpty(address) || address.equals("我的位置")) {
      mAddrText.setText("点击添加位置");
    } else {
      mAddrText.setText(address);
    }
  }

  /**
   * Every badge is 15 dip square with a 2 dip margin and white centered text, attached to the
   * given button.
   */
  private BadgeView generateBadgeView(View targetView) {
    BadgeView badge = new BadgeView(this, targetView);
    badge.setWidth(BADGE_SIZE);
    badge.setHeight(BADGE_SIZE);
    badge.setBadgeMargin(BADGE_MARGIN);
    badge.setBadgeBackgroundColor(Color.parseColor("#49cbc9"));
    badge.setTextColor(Color.WHITE);
    badge.setTextSize(BADGE_TEXT_SIZE);
    badge.setGravity(Gravity.CENTER);
    return badge;
  }

  /**
   * The InputMethodManager is fetched on first use. Closing hides the keyboard using the root
   * view's window token.
   */
  private void toggleInputMethod(boolean isOpen) {
    if (mInputMethodManager == null) {
      mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    if (isOpen) {
      mEditor.requestFocus();
      mInputMethodManager.showSoftInput(mEditor, InputMethodManager.SHOW_IMPLICIT);
    } else {
      //隐藏软键盘
      if (mInputMethodManager.isActive()) {
        mInputMethodManager.hideSoftInputFromWindow(mRootView.getApplicationWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }
  }

  /**
   * Only the valid parts are pushed into the UI. The cursor is placed after the restored text so
   * typing continues at the end.
   */
  protected void refreshEditContentUI(LocalResult localResult) {
    if (localResult.isTextValid()) {
      mEditor.setText(localResult.mText);
      mEditor.setSelection(localResult.mText.length());
    }

    if (localResult.isVoiceValid()) {
      mVoiceSelector.setData(localResult.mVoicePath, localResult.mVoiceLength);
    }

    if (localResult.isImageValid()) {
      mImageSelector.setData(localResult.mImagePaths);
    }
  }

  /**
   * Does nothing when no dialog has been created or it is not showing.
   */
  protected void dismissLoadingDialog() {
    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
      mLoadingDialog.dismiss();
    }
  }

  /**
   * 显示Loading dialog, 已显示时只更新文字
   *
   * @param msg msg
   */
  protected void showLoadingDialog(final String msg) {
    // When the dialog is already showing, only its message changes, and that update is posted to
    // the UI thread. A dialog is created only once, cannot be canceled by the user, and is shown
    // again with the new message.
    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mLoadingDialog.setMessage(msg);
        }
      });
    } else {
      if (mLoadingDialog == null) {
        mLoadingDialog = new IMLoadingDialog(this, msg);
        mLoadingDialog.setCancelable(false);
      }

      mLoadingDialog.setMessage(msg);
      mLoadingDialog.show();
    }
  }

  /**
   * 获取文字/地址/图片/语音结果
   */
  protected final LocalResult getLocalResult() {
    return mLocalResult;
  }

  /**
   * Read in onPostCreate. A subclass may override it to force voice input on or off regardless of
   * the intent.
   */
  protected boolean isSelectVoiceEnabled() {
    return getIntent().getBooleanExtra(EXTRA_SELECT_VOICE, true);
  }

  protected boolean isSelectImageEnabled() {
    return getIntent().getBooleanExtra(EXTRA_SELECT_IMAGE, true);
  }

  protected boolean isSelectAddressEnabled() {
    return getIntent().getBooleanExtra(EXTRA_SELECT_ADDR, true);
  }

  /**
   * 提交编辑结果
   *
   * @param localResult 当前编辑结果，至少有一项内容
   */
  protected abstract void onSubmitClicked(@NonNull LocalResult localResult);

  /**
   * 取消提交编辑结果, localResult是mLocalResult
   *
   * @param localResult 当前编辑结果
   */
  protected void onSubmitCanceled(LocalResult localResult) {
    // An empty draft sets no result here, so the caller receives Activity's default canceled
    // result.
    if (localResult.isValid()) {
      dismissLoadingDialog();
      // 有编辑码时保存当前数据，下次打开页面时恢复
      if (mEditCode != 0) {
        String jsonStr = GsonUtil.objectToJson(localResult);
        mEditCanceled = true;
        Log.d(TAG, "reserve canceled submit, json string: " + jsonStr);
        KV.put(PREF_KEY_CANCELED_RESULT_PREFIX + mEditCode, jsonStr);

        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_CANCELED_SUBMIT, localResult);
        setResult(RESULT_CODE_CANCELED, data);
      } else {
        setResult(Activity.RESULT_CANCELED);
      }
    }

    // The dim is removed and its fade-out started before finish, so the backdrop fades while the
    // sheet slides away.
    mBkgView.setBackgroundResource(android.R.color.transparent);
    mBkgView.startAnimation(mAnimUnCover);
    finish();
  }

  /**
   * The draft travels as a Parcelable through intents and saved state, and as JSON in KV through
   * GsonUtil. Fields are nullable, and an absent part simply stays null.
   */
  public static class LocalResult implements Parcelable {
    @Expose
    public String mAddress;

    @Expose
    public String mText;

    @Expose
    public String mVoicePath;

    @Expose
    public int mVoiceLength;

    @Expose
    public ArrayList<String> mImagePaths;

    /**
     * The address is not part of validity. A draft holding only an address counts as empty for
     * submit and cancel.
     */
    public boolean isValid() {
      return isImageValid() || isTextValid() || isVoiceValid();
    }

    public boolean isImageValid() {
      return mImagePaths != null && mImagePaths.size() != 0;
    }

    public boolean isVoiceValid() {
      // A voice part counts only when both a path and a positive length are present.
      return !TextUtils.isEmpty(mVoicePath) && mVoiceLength > 0;
    }

    public boolean isTextValid() {
      return !TextUtils.isEmpty(mText);
    }

    /**
     * 过滤掉本地已不存在的图片和语音文件
     */
    public void trimResource() {
      if (isImageValid()) {
        // The loop walks backward so removing index i leaves unvisited indexes unchanged. Given
        // [a, b, c] with b missing, c is kept at i=2, b removed at i=1, and a kept at i=0.
        for (int i = mImagePaths.size() - 1; i >= 0; i--) {
          String path = mImagePaths.get(i);
          File f = new File(path);
          if (!f.exists()) {
            Log.d(TAG, "LocalResult, image file not exist anymore: " + path);
            mImagePaths.remove(i);
          }
        }
      }

      if (isVoiceValid()) {
        File f = new File(mVoicePath);
        if (!f.exists()) {
          Log.d(TAG, "LocalResult, voice file not exist anymore: " + mVoicePath);
          // Path and length are cleared together, so isVoiceValid becomes false and no recording
          // is restored.
          mVoicePath = null;
          mVoiceLength = 0;
        }
      }
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order must match the read order in the Parcel constructor. Changing one side
      // without the other shifts every following field.
      dest.writeString(this.mAddress);
      dest.writeString(this.mText);
      dest.writeString(this.mVoicePath);
      dest.writeInt(this.mVoiceLength);
      dest.writeStringList(this.mImagePaths);
    }

    public LocalResult() {
    }

    protected LocalResult(Parcel in) {
      this.mAddress = in.readString();
      this.mText = in.readString();
      this.mVoicePath = in.readString();
      this.mVoiceLength = in.readInt();
      // createStringArrayList yields null when writeStringList was given null, so a draft without
      // images stays without a list.
      this.mImagePaths = in.createStringArrayList();
    }

    public static final Creator<LocalResult> CREATOR = new Creator<LocalResult>() {
      @Override
      public LocalResult createFromParcel(Parcel source) {
        return new LocalResult(source);
      }

      @Override
      public LocalResult[] newArray(int size) {
        return new LocalResult[size];
      }
    };

    @Override
    public String toString() {
      return "LocalResult{" +
          "mAddress='" + mAddress + '\'' +
          ", mText='" + mText + '\'' +
          ", mVoicePath='" + mVoicePath + '\'' +
          ", mVoiceLength=" + mVoiceLength +
          ", mImagePaths=" + mImagePaths +
          '}';
    }
  }
}
