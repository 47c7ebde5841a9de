/*
 * Static Android helpers: intent request codes and extra keys, dialog builders, an attachment
 * picker, external-storage file lookup and cleanup, network and device queries, SSL context setup,
 * and conversion of server attribute responses into update objects. The class keeps no instance
 * state; its only shared state is public static fields and nested constant holders.
 * startPictureDialog builds its sheet through createDialog and launches activities under the
 * request-code fields, so each result returns to the calling Activity tagged with one of those
 * codes. createSSLContext chooses its trust setup from the configured service host and otherwise
 * uses sslTrustManagers.
 */
package com.talrifen.model;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.LoginActivity;
import com.talrifen.activity.R;
import com.talrifen.activity.SignatureActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Utils {

  /**
   * Request codes passed to startActivityForResult by startPictureDialog; the receiving Activity
   * tells the four picker results apart by these values, so they must stay distinct.
   */
  public static int REQ_GALLERY = 10;
  public static int REQ_CAMERA = 11;
  public static int PICKFILE_RESULT_CODE = 12;
  public static int SIGNATURE_RESULT_CODE = 13;

  public static final String START_TIMER = "STARTTIMER";
  public static final String STOP_TIMER = "STOPTIMER";

  public static final String APP = "app";
  public static final String ATTRIBUTE_KEY = "attributeName";
  public static final String CHILD_ATTRIBUTE_NAME = "childtbatributeName";

  public static final String DOC_KEY = "doc";
  public static final String RECORDID_KEY = "recordId";

  public static final String IMAGE_PATHS = "imagepaths";
  public static final String PATH_DOC_MAP = "pathDocMap";
  public static final String RT_REQUEST = "rtRequest";
  public static final String IS_CREATE_RECORD = "isCreateRecord";
  public static final String UPDATE_FORM = "update_form";
  public static final String UPDATE_ATTR_REQUEST = "update_attr_request";
  
  public static final String BUNDLE_VODAFONE = "com.vodafone.maximobile";
  public static final String BUNDLE_MAXIMOBILE = "com.talrifen.maximobileapp";
  public static final String BUNDLE_BIMBO = "com.talrifen.fleetmax";
  public static final String BUNDLE_VODAFONEFTTH = "com.vodafone.ftth";
  public static final String BUNDLE_SEMATLAS = "com.talrifen.sematlas";

  public static final String RECORD_SEARCH = "RECORD_SEARCH";
  public static final String SHAREDFILES = "SHAREDFILES";
  public static final String TUTORIAL_SHOWED = "TUTORIAL_SHOWED";

  public static final String MY_ASSIGNMENTS = "MY_ASSIGNMENTS";
  public static final String MY_REQUESTS = "MY_REQUESTS";

  public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";

  public static class UpdateConstants {
    public final static String CREATED_FAILED = "CREATE-FAILED";
    public final static String CREATED = "CREATED";
    public final static String NEW_INPUT = "NEW-INPUT";
    public final static String NEW_INFO = "NEW-INFO";
    public final static String ROUTE_INPUT = "ROUTE-INPUT";
    public final static String ROUTE_INFO = "ROUTE-INFO";
    public static final String ROUTE_FINISHED = "ROUTE-FINISHED";
    public static final String ROUTE_NOASSIGN = "ROUTE-NOASSIGN";
    public final static String INITIATE_INPUT = "INITIATE-INPUT";
    public final static String INITIATE_INFO = "INITIATE-INFO";
    public final static String INITIATE_FINISHED = "INITIATE-FINISHED";
    public static final String CLOSED = "CLOSED";
  }

  public static class AllConstants {
    public static String TIMER_FORMAT = "MM/dd/yyyy HH:mm:ss a";
    public final static String PIWIK_URL = "https://analytics.example/";
    public static int PIWIK_ID = 14;
  }

  /**
   * Paths are relative to the APK assets directory, because loadFontTypeface hands them straight
   * to Typeface.createFromAsset.
   */
  public static class FontPaths {
    public static final String FONT_REGULAR = "fonts/Roboto-Regular.ttf";
    public static final String FONT_THIN = "fonts/Roboto-Thin.ttf";
    public static final String FONT_BOLD = "fonts/Roboto-Bold.ttf";
    public static final String FONT_LIGHT = "fonts/Roboto-Light.ttf";
    public static final String FONT_MEDIUM = "fonts/Roboto-Medium.ttf";
  }

  /**
   * Treats null and an empty collection alike, so callers need no separate null check before
   * asking for content.
   */
  public static boolean isNotEmpty(Collection collection) {
    return collection != null && collection.size() > 0;
  }

  public static DialogPlus createDialog(final Context context, final int contentLayoutId, final int gravity,
      boolean hideDimension) {

    // The dialog is cancelable, so back or an outside tap closes it without any button listener
    // running; the returned dialog is not shown yet.
    return DialogPlus.newDialog(context).setContentHolder(new ViewHolder(contentLayoutId)).setGravity(gravity)
        .setCancelable(true).create();

  }

  /**
   * The context must be an Activity, since every button casts it to start an activity for result;
   * each button launches its intent and then dismisses the sheet.
   */
  public static void startPictureDialog(final Context context, final Uri fileUri) {

    final DialogPlus dialog = createDialog(context, R.layout.attachment_picker_dialog, Gravity.BOTTOM, true);

    TextView fileButton = (TextView) dialog.findViewById(R.id.chooseFileButton);
    TextView galleryButton = (TextView) dialog.findViewById(R.id.chooseGalleryButton);
    TextView cameraButton = (TextView) dialog.findViewById(R.id.capturePhotoButton);
    TextView signatureButton = (TextView) dialog.findViewById(R.id.captureSignatureButton);

    fileButton.setText(context.getString(R.string.attachment_add_file));
    galleryButton.setText(context.getString(R.string.attachment_choose_photo));
    cameraButton.setText(context.getString(R.string.attachment_take_photo));
    signatureButton.setText(context.getString(R.string.attachment_add_signature));

    fileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        imageIntent.setType("*/*");
        imageIntent.putExtra("return-data", true);
        ((Activity) context).startActivityForResult(imageIntent, PICKFILE_RESULT_CODE);
        dialog.dismiss();
      }
    });

    galleryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) context).startActivityForResult(photoPickerIntent, REQ_GALLERY);
        dialog.dismiss();
      }
    });

    cameraButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera app writes the full image to fileUri, so the caller reads
        // the photo from that Uri rather than from the result intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        ((Activity) context).startActivityForResult(cameraIntent, REQ_CAMERA);
        dialog.dismiss();
      }
    });

    signatureButton.setOnClickListener(v -> {
      Intent intent = new Intent(context, SignatureActivity.class);
      ((Activity) context).startActivityForResult(intent, SIGNATURE_RESULT_CODE);
      dialog.dismiss();
    });

    dialog.show();
  }

  public static String getAttachmentFileName(Context context) {
    // Uses the app label as the folder when it is non-empty, e.g. a label "Foo" gives
    // "/semmax/Foo"; an empty label falls back to "/semmax/attachments".
    if (getApplicationName(context) != null && !getApplicationName(context).equals(""))
      return "/semmax/" + getApplicationName(context);
    else
      return "/semmax/attachments";
  }

  public static String getApplicationName(Context context) {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    int stringId = applicationInfo.labelRes;
    // A labelRes of 0 means no string resource backs the label, so the literal label set in the
    // manifest is used instead of a localized string.
    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
  }

  /**
   * Returns the path of the last file, in listing order, whose path contains endsWith anywhere,
   * not only at the end. It returns "" when nothing matches or the folder cannot be listed. The
   * folder is created first so that the listing has a directory to read.
   */
  public static String getFileNames(String folderName, String endsWith) {
    String path = "";
    File cur = new File(Environment.getExternalStorageDirectory(), folderName);
    cur.mkdirs();
    File[] list = cur.listFiles();
    if (list == null)
      return path;
    for (File f : list) {
      if (f.isFile()) {

        // Example: listing order b.jpg then a.jpg with endsWith ".jpg" returns the path of a.jpg,
        // because each later match overwrites path.
        if (f.getPath().contains(endsWith))
          path = f.getPath();
      }
    }
    return path;
  }

  public static AlertDialog createAlertDialog(Context context, String title, String message,
      final DialogInterface.OnClickListener clickListener) {
    AlertDialog.Builder alertDialogBuilder;

    // On API 21 and later the Material light alert theme is applied explicitly; older devices get
    // the builder's default theme.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      alertDialogBuilder = new AlertDialog.Builder(context,android.R.style.Theme_Material_Light_Dialog_Alert);
    } else {
      alertDialogBuilder = new AlertDialog.Builder(context);
    }
    alertDialogBuilder.setTitle(title);

    // Not cancelable, so the only way out is the OK button, which runs clickListener; a null
    // listener just closes the dialog.
    alertDialogBuilder.setMessage(message).setCancelable(false)
        .setPositiveButton(context.getString(android.R.string.ok), clickListener);
    return alertDialogBuilder.create();
  }

  public static Dialog createProgressDialog(Context context, String message, String title) {
    // Shows the dialog immediately as indeterminate and not cancelable, so the caller must dismiss
    // it itself when the work ends.
    return ProgressDialog.show(context, title, message, true, false);
  }

  public static Dialog createYesOrNoDialog(Context context, String message,
      final DialogInterface.OnClickListener clickListener) {
    AlertDialog.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder = new AlertDialog.Builder(context,android.R.style.Theme_Material_Light_Dialog_Alert);
    } else {
      builder = new AlertDialog.Builder(context);
    }

    // Both buttons share one listener, which tells them apart by the which argument,
    // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
    return builder.setMessage(message)
        .setPositiveButton(context.getString(android.R.string.yes), clickListener)
        .setNegativeButton(context.getString(android.R.string.no), clickListener).create();
  }

  public static Typeface loadFontTypeface(Context context, String fontPath) {
    return Typeface.createFromAsset(context.getAssets(), fontPath);
  }

  public static void setKeyboardVisibility(Activity context, boolean visible) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // toggleSoftInput flips the current keyboard state instead of only showing it; SHOW_FORCED
    // keeps it open until explicitly hidden.
    if (visible)
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    else {
      // Hiding needs the window token of the focused view; with no focused view nothing is hidden.
      if (context.getCurrentFocus() != null) {
        imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
      }
    }
  }

  public static void cleanTempDocFiles() {
    try {
      File dir = new File(Environment.getExternalStorageDirectory() + "/semmax/currentdocs");
      if (dir.isDirectory()) {
        String[] children = dir.list();
        // File.delete removes plain files and only empty subdirectories; any failure, including an
        // unreadable directory, is swallowed by the catch below, so cleanup is best effort.
        for (int i = 0; i < children.length; i++) {
          new File(dir, children[i]).delete();
        }
      }
    } catch (Exception e) {
    }
  }

  public static int dpToPx(int dp, Context context) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // Scales by horizontal physical dpi over the 160 dpi baseline, not by the density bucket; e.g.
    // dp 10 on a screen with xdpi 320 gives round(10 * 2.0) = 20.
    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  public static boolean isNetworkAvailable(Context context) {
    boolean isConnected = false;
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      // Reports true as soon as any network in the list is CONNECTED, whatever its type; no
      // manager or no list leaves the result false.
      NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
      if (networkInfos != null) {
        for (int i = 0; i < networkInfos.length; i++) {
          Log.v("", String.valueOf(i));
          if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
            Log.v("network", "connected!");
            isConnected = true;
            break;
          }
        }
      }
    }
    return isConnected;
  }

  public static String createMessageFromServiceResponse(ServiceBase response, Context context) {
    if (response != null) {
      String code = response.getResponseCode();
      // Maps server response codes to localized messages, e.g. "401" or "4444" both give
      // status_account_invalid; any unlisted code or a null response gives unknown_case.
      if ("401".equals(code) || "4444".equals(code)) {
        return context.getString(R.string.status_account_invalid);

      } else if ("4040".equals(code)) {
        return context.getString(R.string.status_account_not_defined);

      } else if ("4041".equals(code)) {
        return context.getString(R.string.status_account_not_active);

      } else if ("3001".equals(code)) {
        return context.getString(R.string.service_exception);
      } else {
        return context.getString(R.string.unknown_case);
      }
    } else {
      return context.getString(R.string.unknown_case);
    }
  }

  public static String getAuthHeaderVal() {
    // Builds the header from the credentials currently held by the User singleton, so it reflects
    // whoever is logged in at call time.
    return Encryptor.createAuthHeader(User.getInstance().getUserid(),
        User.getInstance().getPassword());
  }

  public static String getSecureId(Context context) {
    // ANDROID_ID from the secure settings serves as a per-device identifier.
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getExtension(String url) {
    String extension;
    try {
      // URL-encoding first, with "+" turned back into "%20", lets names with spaces or other
      // special characters reach MimeTypeMap in an accepted form; e.g. "my file.PDF" becomes
      // "my%20file.PDF" and yields "pdf".
      extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(url, "UTF-8").replace("+", "%20"))
          .toLowerCase();
    } catch (UnsupportedEncodingException e) {
      // Falls back to the raw string if UTF-8 encoding is unavailable; the result is still
      // lowercased.
      extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
    }
    return extension;
  }

  public final static Drawable getDrawable(Context context, @DrawableRes int res) {
    // API 21 and later go through ContextCompat, which applies the context theme; older devices
    // use the Resources.getDrawable call that has no theme argument.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return ContextCompat.getDrawable(context, res);
    } else {
      return context.getResources().getDrawable(res);
    }
  }

  private static TrustManager[] sslTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
    // Validate server certificates against the platform's default trust store
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Passing a null KeyStore makes the factory load the platform default CAs instead of a custom
    // store.
    trustManagerFactory.init((KeyStore) null);
    return trustManagerFactory.getTrustManagers();
  }

  public static SSLContext createSSLContext() {

    try {
      // When the service host equals this fixed value, only the certificate bundled as R.raw.ssl
      // is trusted; any other host takes the else branch.
      if ("nwcozumapp".equals(MaximobileApplication.get().serviceHost())) {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput;
        Certificate ca = null;

        caInput = MaximobileApplication.get().getApplicationContext().getResources().openRawResource(R.raw.ssl);
        try {
          ca = cf.generateCertificate(caInput);
        } finally {
          try {
            caInput.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        SSLContext context = SSLContext.getInstance("TLS");
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null initializes an empty in-memory store; setCertificateEntry throws on a
        // KeyStore that was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        context.init(null, tmf.getTrustManagers(), null);
        return context;
      } else {
        // This branch pairs key managers built from a default-type KeyStore with no password and
        // the trust managers from sslTrustManagers.
        SSLContext context = SSLContext.getInstance("SSL");

        KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());

        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509");
        factory.init(localTrustStore, null);

        context.init(factory.getKeyManagers(),sslTrustManagers(), null);
        return context;
      }

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (KeyManagementException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (CertificateException e) {
      e.printStackTrace();
    } catch (UnrecoverableKeyException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static String getLocalIpAddress() {
    try {
      // Returns the first non-loopback address in interface enumeration order, which may be IPv4
      // or IPv6; null when none exists or enumeration throws.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (Exception ex) {
      Log.e("Utils", ex.toString());
    }
    return null;
  }

  /**
   * attributes must not be null, since it is iterated directly; the result has one UpdateAttr per
   * input attribute, in the same order.
   */
  public static ArrayList<UpdateAttr> convertUpdateAttr(List<CreateAttributesResponse.Attribute> attributes) {
    ArrayList<UpdateAttr> updateAttrs = new ArrayList<>();

    for (CreateAttributesResponse.Attribute attribute :
        attributes) {
      updateAttrs.add(new UpdateAttr()
          .setApp(attribute.getApp())
          .setAttributeId(attribute.getAttributeId())
          .setAttributeLabel(attribute.getAttributeLabel())
          .setAttributeName(attribute.getAttributeName())
          .setAttributeValue("CLASSSTRUCTUREID".equals(attribute.getAttributeName()) ? attribute.getClassstructureid() : attribute.getAttributeValue())
          .setClassificationId("CLASSSTRUCTUREID".equals(attribute.getAttributeName()) ? attribute.getAttributeValue() : null)
          .setDataType(attribute.getDataType())
          .setDateRestrict(attribute.getDateRestrict())
          .setFilterFields(attribute.getFilterFields() != null ? new ArrayList<>(attribute.getFilterFields()) : new ArrayList<>())
          .setHasAffect(attribute.getHasAffect())
          .setIsActive(attribute.getIsActive())
          .setIsBarkod(attribute.getIsBarkod())
          .setIsHidden(attribute.getIsHidden())
          .setIsReadonly(attribute.getIsReadonly())
          .setIsRequired(attribute.getIsRequired())
          .setLastModifiedDate(attribute.getLastModifiedDate())
          .setLookupDomainId(attribute.getLookupDomainId())
          .setLookupFields(attribute.getLookupFields() != null ? new ArrayList<>(attribute.getLookupFields()) : new ArrayList<>())
          .setLookupType(attribute.getLookupType())
          .setMainTbName(attribute.getMainTbName())
          .setMaxInputSize(attribute.getMaxInputSize())
          .setMinSearchCharCount(attribute.getMinSearchCharCount())
          .setScale(attribute.getScale())
          .setSearchOrList(attribute.getSearchOrList())
          .setSequence(attribute.getSequence())
          .setSpec(attribute.getSpec() ? 1 : 0)
          .setClassstructureid(attribute.getClassstructureid())
      );
    }

    return updateAttrs;
  }

  /**
   * Mutates response in place: each CLASSSTRUCTUREID attribute takes its value and
   * classstructureid from the first request attribute with the same id, and is left unchanged when
   * no request attribute matches.
   */
  public static void manipulateAttributes(UpdateAttributesRequest request, UpdateAttributeResponse response) {
    for (CreateAttributesResponse.Attribute attribute :
        response.getAttributeList()) {
      if ("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
        for (CreateAttributesResponse.Attribute attr :
            request.getAttributeList()) {
          // Request attribute ids must be non-null, since equals is called on them.
          if (attr.getAttributeId().equals(attribute.getAttributeId())) {
            attribute.setAttributeValue(attr.getAttributeValue());
            attribute.setClassstructureid(attr.getClassstructureid());
            break;
          }
        }
      }
    }
  }

  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Avoids repeating the maker when the model already starts with it, case-insensitively; e.g.
    // manufacturer "samsung" and model "SM-G9" give "Samsung SM-G9", while model "samsung X" alone
    // gives "Samsung X".
    if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  private static String capitalize(String str) {
    // Null or empty input gives an empty string, so getDeviceName never gets null back from here.
    if (str == null || str.length() == 0) {
      return "";
    }
    char first = str.charAt(0);
    // Only the first character is changed; the rest of the string keeps its original case.
    if (Character.isUpperCase(first)) {
      return str;
    } else {
      return Character.toUpperCase(first) + str.substring(1);
    }
  }

  public static void restartWithLogin(Context context) {
    Intent i = new Intent(context, LoginActivity.class);
    i.putExtra("finish", true);
    // NEW_TASK lets a non-Activity context start the login screen, and together with CLEAR_TASK it
    // removes every activity in the existing task so back cannot return to a logged-in screen.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(i);
  }
}
