package com.fm1031.app.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.czfw.app.R;
import com.fm1031.app.activity.common.AbsRichInputActivity.LocalResult;
import com.fm1031.app.activity.faq.SelectMyAdrress;
import com.fm1031.app.util.net.GsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import regeo.RegeoStandIn;

@RunWith(RobolectricTestRunner.class)
public class RichInputActivityTest {
  private ActivityController<RichInputActivity> controller;

  private RichInputActivity a;

  public static class Media extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(columns);
      cursor.addRow(new Object[] {uri.getLastPathSegment()});
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] args) {
      return 0;
    }
  }

  @Before
  public void setUp() throws Exception {
    RegeoStandIn.start();
    Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
  }

  private void open(Intent intent) {
    controller = Robolectric.buildActivity(RichInputActivity.class, intent).setup();
    a = controller.get();
  }

  private void idle(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void click(int id) {
    a.findViewById(id).performClick();
  }

  private ViewGroup group(int id) {
    return (ViewGroup) a.findViewById(id);
  }

  private EditText editor() {
    return (EditText) a.findViewById(R.id.rich_input_editor);
  }

  private TextView badge(int buttonId) {
    return (TextView) ((ViewGroup) a.findViewById(buttonId).getParent()).getChildAt(1);
  }

  private String addr() throws InterruptedException {
    TextView text = (TextView) a.findViewById(R.id.rich_input_addr_text);
    for (int i = 0; i < 200 && text.length() == 0; i++) {
      Thread.sleep(50);
      idle(0);
    }
    return text.getText().toString();
  }

  private LocalResult submit() {
    click(R.id.nav_right_btn);
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    return shadowOf(a).getResultIntent().getParcelableExtra(AbsRichInputActivity.EXTRA_RESULT);
  }

  private String pickImage() throws Exception {
    File file = File.createTempFile("img", ".jpg", a.getFilesDir());
    click(R.id.rich_input_btn_image);
    ViewGroup selector = group(R.id.rich_input_image_selector);
    selector.getChildAt(selector.getChildCount() - 1).performClick();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(
            Uri.parse("content://media/external/images/media/" + Uri.encode(file.getPath()))));
    return file.getPath();
  }

  private View recordButton() {
    click(R.id.rich_input_btn_voice);
    return group(R.id.rich_input_voice_selector).getChildAt(0);
  }

  private String record(int seconds) {
    recordButton().performClick();
    idle(seconds * 1000);
    recordButton().performClick();
    return a.getLocalResult().mVoicePath;
  }

  @Test
  public void opensAndDims() {
    open(null);
    assertNull(a.findViewById(R.id.rich_input_bkg).getBackground());
    idle(600);
    assertEquals(0x80000000,
        ((ColorDrawable) a.findViewById(R.id.rich_input_bkg).getBackground()).getColor());
  }

  @Test
  public void eachButtonShowsOnlyItsPanel() {
    open(null);
    int[] buttons = {R.id.rich_input_btn_voice, R.id.rich_input_btn_image, R.id.rich_input_btn_emotion};
    int[] panels = {R.id.rich_input_voice_selector, R.id.rich_input_image_selector,
        R.id.rich_input_emotion_grid};
    for (int i = 0; i < 3; i++) {
      click(buttons[i]);
      for (int j = 0; j < 3; j++) {
        assertEquals(i == j, a.findViewById(panels[j]).getVisibility() == View.VISIBLE);
        assertEquals(i == j, a.findViewById(buttons[j]).isSelected());
      }
    }
  }

  @Test
  public void submitNeedsContentAndReturnsTypedText() {
    open(null);
    click(R.id.nav_right_btn);
    assertEquals("还没有添加任何内容", ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    editor().setText("今天");
    assertEquals("今天", submit().mText);
    assertTrue(a.isFinishing());
  }

  @Test
  public void emotionInsertedAtCursor() {
    open(null);
    editor().setText("ab");
    editor().setSelection(1);
    click(R.id.rich_input_btn_emotion);
    GridView grid = (GridView) a.findViewById(R.id.rich_input_emotion_grid);
    grid.performItemClick(null, 1, 1);
    assertEquals("a" + grid.getItemAtPosition(1) + "b", a.getLocalResult().mText);
  }

  @Test
  public void cancelWithEditCodeKeepsDraftAndReopenRestoresIt() throws Exception {
    Intent intent = new Intent().putExtra(AbsRichInputActivity.EXTRA_EDIT_CODE, 7L);
    open(intent);
    editor().setText("草稿");
    String voice = record(3);
    String image1 = pickImage();
    pickImage();
    String image3 = pickImage();
    click(R.id.nav_left_btn);
    assertEquals(AbsRichInputActivity.RESULT_CODE_CANCELED, shadowOf(a).getResultCode());
    LocalResult kept = shadowOf(a).getResultIntent()
        .getParcelableExtra(AbsRichInputActivity.EXTRA_RESULT_CANCELED_SUBMIT);
    assertEquals(3, kept.mImagePaths.size());
    controller.pause().stop().destroy();
    assertTrue(new File(voice).exists());

    new File(image3).delete();
    open(intent);
    assertEquals("草稿", editor().getText().toString());
    assertEquals(3, group(R.id.rich_input_image_selector).getChildCount());
    assertEquals("2", badge(R.id.rich_input_btn_image).getText().toString());
    assertEquals(View.VISIBLE, badge(R.id.rich_input_btn_voice).getVisibility());
    LocalResult result = submit();
    assertEquals(Arrays.asList(image1, kept.mImagePaths.get(1)), result.mImagePaths);
    assertEquals(voice, result.mVoicePath);
    assertEquals(3, result.mVoiceLength);
  }

  @Test
  public void submitWithEditCodeForgetsDraft() {
    Intent intent = new Intent().putExtra(AbsRichInputActivity.EXTRA_EDIT_CODE, 8L);
    open(intent);
    editor().setText("草稿");
    click(R.id.rich_input_bkg);
    open(intent);
    String voice = record(2);
    submit();
    controller.pause().stop().destroy();
    assertFalse(new File(voice).exists());
    open(intent);
    assertEquals("", editor().getText().toString());
  }

  @Test
  public void defaultContentShownAndCancelWithoutEditCode() {
    LocalResult content = new LocalResult();
    content.mText = "默认";
    open(new Intent().putExtra(AbsRichInputActivity.EXTRA_DEFAULT_CONTENT, content));
    assertEquals("默认", editor().getText().toString());
    click(R.id.rich_input_bkg);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertTrue(a.isFinishing());
  }

  @Test
  public void switchesHideVoiceImageAndAddress() {
    open(new Intent().putExtra(AbsRichInputActivity.EXTRA_SELECT_VOICE, false)
        .putExtra(AbsRichInputActivity.EXTRA_SELECT_IMAGE, false)
        .putExtra(AbsRichInputActivity.EXTRA_SELECT_ADDR, false));
    for (int id : new int[] {R.id.rich_input_btn_voice, R.id.rich_input_voice_selector,
        R.id.rich_input_btn_image, R.id.rich_input_image_selector, R.id.rich_input_addr_layout}) {
      assertEquals(View.GONE, a.findViewById(id).getVisibility());
    }
    assertEquals(View.VISIBLE, a.findViewById(R.id.rich_input_btn_emotion).getVisibility());
  }

  @Test
  public void selectorTakesLastKeyboardHeightOrHalfTheScreen() {
    open(null);
    int screen = a.getResources().getDisplayMetrics().heightPixels;
    assertEquals(screen / 2, a.findViewById(R.id.rich_input_selector_container).getLayoutParams().height);
    PreferenceManager.getDefaultSharedPreferences(a).edit()
        .putInt("last_keyboard_height", screen / 3 + 1).commit();
    open(null);
    assertEquals(screen / 3 + 1,
        a.findViewById(R.id.rich_input_selector_container).getLayoutParams().height);
  }

  @Test
  public void recreationKeepsText() {
    open(null);
    editor().setText("保留");
    controller.recreate();
    a = controller.get();
    assertEquals("保留", submit().mText);
  }

  @Test
  public void loadingDialogShownRemessagedAndDismissed() {
    open(null);
    a.showLoadingDialog("上传中");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    a.showLoadingDialog("快好了");
    idle(0);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText().contains("快好了"));
    a.dismissLoadingDialog();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void addressFromLastKnownLocation() throws Exception {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(30.2782);
    location.setLongitude(120.1445);
    shadowOf((LocationManager) Robolectric.setupActivity(Activity.class)
        .getSystemService(Activity.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    open(null);
    assertEquals(View.VISIBLE, a.findViewById(R.id.rich_input_addr_progress).getVisibility());
    assertEquals("西湖区文三路附近", addr());
    assertEquals(View.GONE, a.findViewById(R.id.rich_input_addr_progress).getVisibility());
    editor().setText("x");
    assertEquals("西湖区文三路附近", submit().mAddress);
  }

  @Test
  public void addressPromptWithoutLocationOrWhenSwitchedOff() throws Exception {
    open(null);
    assertEquals("点击添加位置", addr());
    PreferenceManager.getDefaultSharedPreferences(a).edit()
        .putBoolean("location_is_open", false).commit();
    open(null);
    assertEquals(View.GONE, a.findViewById(R.id.rich_input_addr_progress).getVisibility());
    assertEquals("点击添加位置", addr());
  }

  @Test
  public void pickedAddressShownAndSubmitted() throws Exception {
    open(null);
    click(R.id.rich_input_addr_layout);
    Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(SelectMyAdrress.class.getName(), started.getComponent().getClassName());
    SelectMyAdrress select = Robolectric.buildActivity(SelectMyAdrress.class, started).setup().get();
    ((EditText) select.findViewById(R.id.select_address_input)).setText("西湖边");
    select.findViewById(R.id.select_address_confirm).performClick();
    shadowOf(a).receiveResult(started, shadowOf(select).getResultCode(),
        shadowOf(select).getResultIntent());
    assertEquals("西湖边", addr());
    assertEquals(1, group(R.id.rich_input_image_selector).getChildCount());
    editor().setText("x");
    assertEquals("西湖边", submit().mAddress);
  }

  @Test
  public void imagesPickedCountedAndRemoved() throws Exception {
    open(null);
    pickImage();
    pickImage();
    ViewGroup selector = group(R.id.rich_input_image_selector);
    assertEquals(3, selector.getChildCount());
    assertEquals("2", badge(R.id.rich_input_btn_image).getText().toString());
    selector.getChildAt(0).performClick();
    selector.getChildAt(0).performClick();
    assertEquals(View.GONE, badge(R.id.rich_input_btn_image).getVisibility());
    String image = pickImage();
    assertEquals(Arrays.asList(image), submit().mImagePaths);
  }

  @Test
  public void voiceRecordedDeletedAndKeptOnPause() {
    open(null);
    recordButton().performClick();
    idle(2000);
    controller.pause();
    String voice = a.getLocalResult().mVoicePath;
    assertEquals(2, a.getLocalResult().mVoiceLength);
    assertEquals("1", badge(R.id.rich_input_btn_voice).getText().toString());
    assertEquals(View.VISIBLE, badge(R.id.rich_input_btn_voice).getVisibility());
    controller.resume();
    group(R.id.rich_input_voice_selector).getChildAt(2).performClick();
    assertFalse(new File(voice).exists());
    assertEquals(View.GONE, badge(R.id.rich_input_btn_voice).getVisibility());
    String again = record(4);
    LocalResult result = submit();
    assertEquals(again, result.mVoicePath);
    assertEquals(4, result.mVoiceLength);
  }

  @Test
  public void localResultRules() {
    LocalResult r = new LocalResult();
    r.mAddress = "西湖区";
    r.mVoicePath = "/a.amr";
    assertFalse(r.isValid());
    r.mVoiceLength = 2;
    assertTrue(r.isValid());

    Parcel parcel = Parcel.obtain();
    r.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    LocalResult copy = LocalResult.CREATOR.createFromParcel(parcel);
    assertEquals(r.toString(), copy.toString());
    assertNull(copy.mImagePaths);

    r.mImagePaths = new ArrayList<String>(Arrays.asList("/x.jpg"));
    assertEquals(r.toString(),
        GsonUtil.json2Object(GsonUtil.objectToJson(r), LocalResult.class).toString());
  }
}
