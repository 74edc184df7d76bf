/*
 * Shows a feature's attachments as thumbnail tiles in a ListView and tracks edits to them until
 * they are saved. The constructor works out the feature's object ID and asks either an
 * AttachmentManager (when there is a layer URL) or a GeodatabaseFeatureTable for the attachment
 * list. Results go into an insertion-ordered map from AttachmentInfo to a CURRENT, NEW or DELETED
 * status, and a main-looper handler then tells observers the data changed. Each row is an
 * AttachmentView that downloads its file or opens it on tap, and in edit mode offers a drop-down
 * menu to download, open or delete. Files added through addAttachment are copied into the download
 * directory under the name built by getAttachmentFileName, and getNewAttachmentFiles and
 * getDeletedAttachmentIds read pending additions and deletions back out of the status map.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.AttachmentManager;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.table.FeatureTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * An adapter implementation for a ListView which displays thumbnails of attachments for a layer.
 * 
 */
public class ArcGISAttachmentsAdapter implements ListAdapter, PopupEditable {

  /**
   * CURRENT entries came from the service or table, NEW entries were added locally, and DELETED
   * entries are hidden from the list but kept so getDeletedAttachmentIds can still report their
   * IDs.
   */
  enum ATTACHMENT_STATUS {CURRENT, NEW, DELETED};
  /**
   * Entries of the edit-mode menu. MenuOptionsAdapter shows DOWNLOAD or OPEN first, depending on
   * whether the file is already on disk, and DELETE second.
   */
  enum MENU_OPTIONS {DOWNLOAD, OPEN, DELETE};

  private static final int VIEW_TYPE_ATTACHMENT = 1;

  /**
   * Holds the observers a ListView registers; notifyDataSetChanged and notifyDataSetInvalidated
   * forward to them.
   */
  private final DataSetObservable dataSetObservable = new DataSetObservable();
  
  /**
   * Insertion order is display order. getCount and getItem skip DELETED entries, so marking an
   * entry deleted shifts the positions of all later entries down by one.
   */
  protected LinkedHashMap<AttachmentInfo, ATTACHMENT_STATUS> mAttachmentInfos = new LinkedHashMap<AttachmentInfo, ATTACHMENT_STATUS>();
  /**
   * Width in pixels of each tile, also used by decodeThumbnail as the largest thumbnail side; 300
   * until setColumnWidth changes it.
   */
  int columnWidth = 300;

  Context context;
  /**
   * Stays null when the popup info has no layer URL and is not a FeatureTablePopupInfo; in that
   * case nothing is retrieved.
   */
  AttachmentManager attachmentManager;

  /**
   * Optional; every call on it is guarded by a null check.
   */
  InternalAttachmentAdapterListener listener;

  // px width/height of DP 1
  private int pixelSize = 1;

  /**
   * Copied into each new AttachmentView by getView, so a change reaches the rows when the list
   * rebuilds them.
   */
  private boolean editMode = false;

  /**
   * Bound to the main looper, so a message sent from any thread reaches notifyDataSetChanged on
   * the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_NOTIFY:
          notifyDataSetChanged();
          break;
      }
      // Returning false lets the Handler fall through to its own handleMessage, which does nothing
      // for a plain Handler.
      return false;
    }
  });
  /**
   * setEditMode sends the literal 0, which is this same value.
   */
  private static final int MSG_NOTIFY = 0;

  /**
   * Set only at the end of a retrieval callback; hasNoAttachments uses it to tell "none found"
   * apart from "not loaded yet".
   */
  private boolean attachmentsLoaded = false;

  /**
   * -1 means no Integer or Long object ID was found on the feature; in that case the constructor
   * starts no retrieval.
   */
  private long objectId;

  /**
   * Absolute path of the manager's download directory; null when no manager was created.
   */
  String attachmentDownloadDir;

  Popup popup;

  /**
   * Source of IDs for locally imported files; it starts at 0 and goes up by one on each
   * importAttachmentFile call.
   */
  private int nextId;
  
  /**
   * The retrieval is asynchronous, so the adapter begins empty and fills in when a callback
   * arrives. Without an object ID the constructor returns before the dp-to-pixel conversion at its
   * end.
   */
  public ArcGISAttachmentsAdapter(Context context, Popup popup, File attachmentDownloadDir) {
    this.popup = popup;
    this.context = context;

    // lookup the layer url and objectid and create an Attachment Manager.
    ArcGISPopupInfo popupInfo = null;
    // Wraps any other popup info type so that getLayerUrl, getObjectIdField and isHasAttachments
    // are available.
    if (!(this.popup.popupInfo instanceof ArcGISPopupInfo)) {
      // wrap it
      popupInfo = new ArcGISPopupInfo(this.popup.popupInfo);
    } else {
      popupInfo = (ArcGISPopupInfo) this.popup.popupInfo;
    }

    if (popupInfo != null) {
      String layerUrl = popupInfo.getLayerUrl();
      // A FeatureTablePopupInfo needs no URL; the manager is still created, with a null URL,
      // because it supplies the download directory and attachment file paths.
      if(layerUrl != null || this.popup.popupInfo instanceof FeatureTablePopupInfo){
        this.attachmentManager = new AttachmentManager(context, layerUrl,
                this.popup.credentials, attachmentDownloadDir);
        this.attachmentDownloadDir = this.attachmentManager.getAttachmentDownloadDir().getAbsolutePath();

        // get the attributes from the feature
        this.objectId = -1;

        // Lookup order is the configured field, then "objectid", then "OBJECTID". For example,
        // with no configured field and only an "OBJECTID" attribute of 42, the second lookup finds
        // 42.
        String OBJIDFIELD = popupInfo.getObjectIdField();
        if (OBJIDFIELD == null) {
          // assume "objectid"
          OBJIDFIELD = "objectid";
        }
        Object o = this.popup.feature.getAttributeValue(OBJIDFIELD);
        o = o != null ? o : this.popup.feature.getAttributeValue("OBJECTID");

        // Only Integer and Long values are accepted; a value of any other type leaves objectId at
        // -1.
        if (o != null) {
          if (o instanceof Integer) {
            this.objectId = Integer.parseInt(o.toString());
          } else if (o instanceof Long) {
            this.objectId = Long.parseLong(o.toString());
          }
        }

        if (this.objectId == -1) {
          // can't retrieve any attachments without an object ID
          return;
        }

        // Service path: it needs both a layer URL and the hasAttachments flag. Any other case
        // falls through to the table path, which applies only to FeatureTablePopupInfo.
        if(layerUrl != null && popupInfo.isHasAttachments()){
          // get the attachments.
          AttachmentManager.AttachmentRetrievalListener attachmentRetrievalListener = new AttachmentManager.AttachmentRetrievalListener() {
            @Override
            public void onAttachmentRetrieved(List<AttachmentInfo> attachmentInfos) {
              // New entries are stored as CURRENT; if an equal key is already in the map, its
              // status is overwritten.
              for (AttachmentInfo attachmentInfo : attachmentInfos) {
                mAttachmentInfos.put(attachmentInfo, ATTACHMENT_STATUS.CURRENT);
              }
              // trigger onDataSetChanged.
              handler.sendEmptyMessage(MSG_NOTIFY);

              if(listener !=null)
                listener.onAttachmentsRetrieved(attachmentInfos);

              // Set after the listener is told, so hasNoAttachments stays false during that
              // callback.
              attachmentsLoaded = true;
            }

            @Override
            public void onAttachmentRetrieving() {
              if(listener != null)
                listener.onAttachmentRetrieving();
            }
          };

          this.attachmentManager.retrieveAttachmentInfos(objectId, attachmentRetrievalListener);
        }else if(popupInfo instanceof FeatureTablePopupInfo){
          FeatureTablePopupInfo featureTablePopupInfo = (FeatureTablePopupInfo) popupInfo;
          FeatureTable featureTable = featureTablePopupInfo.getTable();

          // Only geodatabase tables are queried; other table types leave the list empty and
          // attachmentsLoaded false.
          if(featureTable instanceof GeodatabaseFeatureTable){
            final GeodatabaseFeatureTable gdbTable = (GeodatabaseFeatureTable) featureTable;
            gdbTable.queryAttachmentInfos(objectId, new CallbackListener() {
              @Override
              public void onCallback(Object o) {
                handleAttachments((List<AttachmentInfo>)o);
              }

              @Override
              public void onError(Throwable e) {
                // The failure is rethrown from the callback as an EsriServiceException; the map
                // and the loaded flag stay unchanged.
                throw new EsriServiceException(e.getMessage());
              }

              public void handleAttachments(List<AttachmentInfo> infos){
                // A null result adds nothing, but it still notifies observers, passes null to the
                // listener and marks the list as loaded.
                if(infos != null){
                  for (AttachmentInfo attachmentInfo : infos) {
                    mAttachmentInfos.put(attachmentInfo, ATTACHMENT_STATUS.CURRENT);
                  }
                }

                // trigger onDataSetChanged.
                handler.sendEmptyMessage(MSG_NOTIFY);

                if(listener !=null)
                  listener.onAttachmentsRetrieved(infos);

                attachmentsLoaded = true;
              }
            });
          }
        }
      }
    }

    // Converts one dp into pixels for this display.
    this.pixelSize = PopupUtil.convertDpInPixels(context, this.pixelSize);
  }

  @Override
  public int getCount() {
    // Counts entries that are not DELETED; for example, {A:CURRENT, B:DELETED, C:NEW} gives 2.
    int count = 0;
    if (mAttachmentInfos == null || mAttachmentInfos.isEmpty()) {
      count = 0;
    } else {
      for(ATTACHMENT_STATUS status : mAttachmentInfos.values()){
        if(!ATTACHMENT_STATUS.DELETED.equals(status))
          count++;
      }
    }
    return count;
  }

  /**
   * True only once a retrieval has finished and the map is empty. A map that holds only DELETED
   * entries is not empty, so this returns false even though getCount returns 0.
   */
  boolean hasNoAttachments(){
    return (attachmentsLoaded && mAttachmentInfos != null && mAttachmentInfos.isEmpty());
  }
  
  @Override
  public AttachmentInfo getItem(int index) {
    // Rebuilds the visible list on every call. With {A:CURRENT, B:DELETED, C:NEW}, index 1 returns
    // C; an index past the visible entries returns null.
    List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
    if(mAttachmentInfos != null && !mAttachmentInfos.isEmpty()){
      for(AttachmentInfo info : mAttachmentInfos.keySet()) {
        if(!mAttachmentInfos.get(info).equals(ATTACHMENT_STATUS.DELETED))
           infos.add(info);
      }
      if (infos.size() > index)
        return infos.get(index);
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getView(int pos, View recycledView, ViewGroup parent) {
    // recycledView is never reused: each call builds a new AttachmentView that is columnWidth wide
    // and 133 dp tall. An out-of-range position returns null.
    AttachmentView view = null;
    AttachmentInfo att = getItem(pos);
    if (att != null) {
      view = new AttachmentView(this.context, att);
      view.setLayoutParams(new AbsListView.LayoutParams(this.columnWidth, PopupUtil.convertDpInPixels(
          this.context, 133)));
      view.setEditMode(this.editMode);
    }

    return view;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    // Reports non-empty even when getCount is 0.
    return false;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    this.dataSetObservable.registerObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    this.dataSetObservable.unregisterObserver(observer);
  }

  public void notifyDataSetChanged() {
    this.dataSetObservable.notifyChanged();
  }

  public void notifyDataSetInvalidated() {
    this.dataSetObservable.notifyInvalidated();
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int arg0) {
    return true;
  }

  public int getColumnWidth() {
    return this.columnWidth;
  }

  public void setColumnWidth(int columnWidth) {
    this.columnWidth = columnWidth;
  }

  @Override
  public void setEditMode(boolean edit) {
    // Only a real change posts a redraw. The message 0 is MSG_NOTIFY, so observers rebuild the
    // rows, and getView passes the new mode to each of them.
    if (edit != this.editMode) {
      this.editMode = edit;
      this.handler.sendEmptyMessage(0);
    }
  }

  /**
   * Collects download-directory files for NEW entries, in map order, using the same mangled names
   * that importAttachmentFile copied to.
   */
  List<File> getNewAttachmentFiles(){
    ArrayList<File> files = new ArrayList<File>();
    for(AttachmentInfo info : mAttachmentInfos.keySet()){
      if(ATTACHMENT_STATUS.NEW.equals(mAttachmentInfos.get(info))){
        files.add(attachmentManager.getAttachmentFile(this.getAttachmentFileName(info)));
      }
    }
    return files;
  }

  /**
   * Attachment IDs are longs narrowed to int here.
   */
  List<Integer> getDeletedAttachmentIds(){
    ArrayList<Integer> ids = new ArrayList<Integer>();
    for(AttachmentInfo info : mAttachmentInfos.keySet()){
      if(ATTACHMENT_STATUS.DELETED.equals(mAttachmentInfos.get(info))){
        ids.add((int)info.getId());
      }
    }
    return ids;
  }

  /**
   * Only "content" and "file" URIs are handled; any other scheme adds nothing. A content URI is
   * resolved to a file path through the MediaStore DATA column.
   */
  void addAttachment(Uri uri){
    File resolved = null;
    if("content".equals(uri.getScheme())){
      String[] projection = {MediaStore.Images.Media.DATA};
      ContentResolver contentResolver = this.context.getContentResolver();
      Cursor cursor = contentResolver.query(uri, projection, null, null, null);
      // Throws IllegalArgumentException if the provider's cursor has no DATA column.
      int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      String filePath = cursor.getString(columnIndex);
      if (filePath != null) {
        //make sure file extension (last bit) is lower-case.
        if (filePath.lastIndexOf(".") >= 0) {
          // The extension is everything from the last dot, so "/sdcard/DCIM/IMG_1.JPG" becomes
          // "/sdcard/DCIM/IMG_1.jpg". String.replace changes every occurrence of that text in the
          // path, not only the last one.
          String extension = filePath.substring(filePath.lastIndexOf("."));
          filePath = filePath.replace(extension, extension.toLowerCase());
        }

        resolved = new File(filePath);
      }
    }else if("file".equals(uri.getScheme())){
      try {
        // A URI that Java cannot parse leaves resolved null, so nothing is added.
        resolved = new File(new URI(uri.toString()));
      } catch (URISyntaxException e) {
        // ignore it
      }
    }

    if(resolved != null){
      // copy file (with name-mangling) to the proper location.
      // this process will get the mimetype, size and name. We'll use
      // that to create the AttachmentInfo
      AttachmentInfo attachmentInfo = importAttachmentFile(resolved);
      // add a new attachment
      if(attachmentInfo != null) {
        // Marked NEW so that a later delete removes it outright instead of recording a deletion.
        // The listener, the redraw and the popup listener are told in that order, and only when
        // the import produced an AttachmentInfo.
        this.mAttachmentInfos.put(attachmentInfo, ATTACHMENT_STATUS.NEW);
        if(this.listener != null){
          this.listener.onAttachmentAdded(attachmentInfo);
        }
        // redraw
        this.handler.sendEmptyMessage(MSG_NOTIFY);
        if(this.popup.getPopupListener() != null)
          this.popup.getPopupListener().onPopupModified();
      }
    }
  }
  
  /**
   * Builds "layer_objectId_attachmentId_name" with path separators replaced. For example, layer
   * "Parcels", objectId 12, id 3 and name "a/b.jpg" give "Parcels_12_3_a_b.jpg". Returns null when
   * the popup info is not an ArcGISPopupInfo or has no layer name.
   */
  String getAttachmentFileName(AttachmentInfo info) {
    String name = null;
    if (this.popup.getPopupInfo() instanceof ArcGISPopupInfo){
      ArcGISPopupInfo popupInfo = (ArcGISPopupInfo) this.popup.getPopupInfo();
    
      if(popupInfo.getLayerName() != null)
        name = toFileName(popupInfo.getLayerName() + "_" + this.objectId +"_"+ info.getId() + "_"+ info.getName());
    }
    return name;
  }

  private static String toFileName(String name) {
    // Replaces both slash kinds and the platform separator, so the result is a single path segment
    // inside the download directory.
    return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
  }

  /**
   * Writes the file's id, size, name and content type as JSON and parses that with
   * AttachmentInfo.fromJson, so the result has the same form as infos from the service. Returns
   * null when the file is null or missing, or when building or parsing the JSON fails.
   */
  AttachmentInfo importAttachmentFile(File resolved) {
    // create the AttachmentInfo JSON object
    // we'll later parse this JSON into an AttachmentInfo object
    AttachmentInfo attachmentInfo = null;
    if (resolved != null && resolved.exists()) {

      String json = null;
      try {
        JsonFactory jsonFactory = new JsonFactory();
        StringWriter writer = new StringWriter();
        JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(writer);
        jsonGenerator.writeStartObject();
        // Every imported file gets the current nextId, which is then incremented.
        jsonGenerator.writeNumberField("id", this.nextId++);
        jsonGenerator.writeNumberField("size", resolved.length());
        jsonGenerator.writeStringField("name", resolved.getName());

        // determine the mimetype
        String mimetype = null;
        String filePath = resolved.getAbsolutePath();
        // The suffix is taken after the last dot anywhere in the absolute path, so
        // "/data/photo.jpg" gives "jpg", which MimeTypeMap turns into a type such as "image/jpeg".
        if (filePath.contains(".")) {
          String suffix = filePath.substring(filePath.lastIndexOf(".") + 1);
          if (suffix != null && !"".equals(suffix)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimetype = mime.getMimeTypeFromExtension(suffix);
          }
        }

        // This fallback keeps a "type/subtype" form, which AttachmentView needs when it splits the
        // content type on "/".
        if (mimetype == null) {
          mimetype = "application/octet-stream";
        }

        jsonGenerator.writeStringField("contentType", mimetype);

        jsonGenerator.writeEndObject();
        jsonGenerator.close();
        json = writer.toString();
        writer.close();
      } catch (JsonGenerationException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // build AttachmentInfo object from JSON
      try {
        JsonFactory JsonFactory = new JsonFactory();
        final JsonParser jp = json != null ? JsonFactory.createJsonParser(json) : null;
        if (jp != null) {
          // Moves the parser onto the opening object token before fromJson reads the fields.
          jp.nextToken();
          attachmentInfo = AttachmentInfo.fromJson(jp);
        } else {
          attachmentInfo = null;
        }
      } catch (Exception ignore) {
        // no biggy
      }

      // The copy happens only after the info exists, because the target name includes the info's
      // id. If no name can be built, the info is still returned but no file is copied.
      if(attachmentInfo != null){
        String attachmentFileName = getAttachmentFileName(attachmentInfo);
        if(attachmentFileName != null)
          copyFile(resolved,attachmentManager.getAttachmentFile(attachmentFileName));
      }
    }
    return attachmentInfo;
  }

  /**
   * Copies the whole source into dest, creating dest if needed and truncating it otherwise. A
   * missing source does nothing, and I/O errors are logged rather than thrown.
   */
  private void copyFile(File src, File dest) {
    FileChannel inChannel = null;
    FileOutputStream fos = null;
    FileInputStream fis = null;

    try {
      if (src.exists()) {
        FileChannel outChannel;
        if (!dest.exists()) {
          dest.createNewFile();
        }
        fis = new FileInputStream(src);
        inChannel = fis.getChannel();
        fos = new FileOutputStream(dest);
        outChannel = fos.getChannel();

        if (outChannel != null && inChannel != null) {
          // Transfers inChannel.size() bytes into the output, starting at position 0.
          outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
      }
    } catch (FileNotFoundException e) {
      Log.e("ArcGIS", "Error copying the file", e);
    } catch (IOException e) {
      Log.e("ArcGIS", "Error copying the file", e);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * A View class for representing Attachments
   * 
   */
  private class AttachmentView extends RelativeLayout implements PopupEditable {

    /**
     * Image attachments switch to TYPE_ICON and show a decoded thumbnail; all others keep the
     * large type label in TYPE_TEXT.
     */
    private final static int TYPE_TEXT = 2, TYPE_ICON = 1;

    int displayMode = TYPE_TEXT;

    /**
     * Download lifecycle messages: MSG_PROGRESS adds a spinner, MSG_COMPLETE carries the File or
     * null, and MSG_ERROR carries the exception.
     */
    private final static int MSG_PROGRESS = 0, MSG_COMPLETE = 1, MSG_ERROR = 2;
    /**
     * Tile background colours chosen by content type in the constructor.
     */
    private final int colorVideoBlue = Color.parseColor("#ff0099CC"),
        colorSpreadsheetGreen = Color.parseColor("#ff669900"), colorPdfRed = Color
            .parseColor("#ffCC0000"), colorImagePlaceholder = Color.parseColor("#ffA6ACA9"),
        colorVideo = Color.parseColor("#ff9933cc"), colorAudio = Color.parseColor("#ffaa66cc"),
 colorDefault = Color.parseColor("#ffA6ACA9");

    /**
     * Created without an explicit looper, so it runs on the thread that builds the view, the one
     * that called getView.
     */
    Handler downloadHandler = new Handler(new Handler.Callback() {
      // Kept between messages so COMPLETE or ERROR can remove the spinner that PROGRESS added.
      ImageView progressView;

      @Override
      public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_PROGRESS:
          // replace content with a progress indicator
          detailsPanel.setEnabled(false);
          ProgressBar progressBar = new ProgressBar(context);
          progressView = new ImageView(context);

          Drawable drawable = progressBar.getIndeterminateDrawable();
          // Starts the spinner animation and points its callback at thumbnailView so that view is
          // redrawn as frames advance.
          if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
            drawable.setCallback(thumbnailView);
          }

          progressView.setBackgroundDrawable(drawable);

          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
          addView(progressView, lp);
          break;
        case MSG_COMPLETE:
          detailsPanel.setEnabled(true);
          if (progressView != null) {
            removeView(progressView);
            progressView = null;
          }
          // obj is null when saving the table stream failed; then the spinner is removed, but
          // downloaded stays false and the status text does not change.
          if (msg.obj != null) {
            if (TYPE_ICON == displayMode) {
              Bitmap bm = decodeThumbnail((File) msg.obj);
              thumbnailView.setImageBitmap(bm);
              thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              thumbnailView.postInvalidate();
              nameLabel.setVisibility(View.GONE);
            }
            detailsPanel.showDownloadedStatus();
            downloaded = true;
          }
          break;
        case MSG_ERROR:
          detailsPanel.setEnabled(true);
          if (progressView != null) {
            removeView(progressView);
            progressView = null;
          }
          // The error text appears in a new label below the type label.
          Exception e = (Exception) msg.obj;
          showError(e.getMessage());
          break;
        }
        return false;
      }
    });

    ImageView thumbnailView;
    TextView nameLabel;
    AttachmentDetailsPanel detailsPanel;

    boolean downloaded;

    AttachmentInfo attachmentInfo;

    /**
     * The content type must contain "/"; for example, "image/png" splits into mimeType "image" and
     * mimeSubType "png".
     */
    public AttachmentView(Context context, AttachmentInfo info) {
      super(context);

      this.attachmentInfo = info;

      String contentType = info.getContentType();
      String[] typeParts = contentType.split("/");
      final String mimeType = typeParts[0];
      final String mimeSubType = typeParts[1];

      this.nameLabel = new TextView(context);

      this.thumbnailView = new ImageView(context);
      this.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);

      // An attachment counts as downloaded when its mangled file name already exists in the
      // download directory.
      File attachmentFile = new File(attachmentDownloadDir,getAttachmentFileName(info));
      if (attachmentFile.exists()) {
        this.downloaded = true;
      }

      if ("video".equalsIgnoreCase(mimeType)) {
        this.thumbnailView.setBackgroundColor(colorVideo);
      } else if ("image".equalsIgnoreCase(mimeType)) {
        displayMode = TYPE_ICON;
        if (attachmentFile.exists()) {
          Bitmap bm = decodeThumbnail(attachmentFile);
          thumbnailView.setImageBitmap(bm);
          thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          nameLabel.setVisibility(View.GONE);
        } else {
          this.thumbnailView.setBackgroundColor(colorImagePlaceholder);
        }
      } else if ("audio".equalsIgnoreCase(mimeType)) {
        this.thumbnailView.setBackgroundColor(colorAudio);
      } else if ("application".equalsIgnoreCase(mimeType)) {
        // Word documents share the blue colour, spreadsheets get green and PDFs get red; any other
        // application subtype gets the default grey.
        if ("msword".equals(mimeSubType) || "vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeSubType)) {
          this.thumbnailView.setBackgroundColor(colorVideoBlue);
        } else if ("excel".equals(mimeSubType) || "vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeSubType)) {
          this.thumbnailView.setBackgroundColor(colorSpreadsheetGreen);
        } else if ("pdf".equals(mimeSubType)) {
          this.thumbnailView.setBackgroundColor(colorPdfRed);
        } else {
          this.thumbnailView.setBackgroundColor(colorDefault);
        }
      } else {
        this.thumbnailView.setBackgroundColor(colorDefault);
      }

      // The first tap downloads the file, through the table or the manager depending on the popup
      // info type. Once the file is downloaded, a tap hands it to any app that can view its
      // content type.
      thumbnailView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!downloaded) {
            if(popup.popupInfo instanceof FeatureTablePopupInfo){
              retrieveFromTable();
            }else {
              attachmentManager.downloadAttachment(objectId, (int) attachmentInfo.getId(),
                      getAttachmentFileName(attachmentInfo),
                      new AttachmentManager.AttachmentDownloadListener() {
                        @Override
                        public void onAttachmentDownloading() {
                          downloadHandler.sendEmptyMessage(MSG_PROGRESS);
                        }

                        @Override
                        public void onAttachmentDownloaded(File file) {
                          Message msg = downloadHandler.obtainMessage(MSG_COMPLETE);
                          msg.obj = file;
                          msg.sendToTarget();
                        }

                        @Override
                        public void onAttachmentDownloadFailed(Exception e) {
                          Message msg = downloadHandler.obtainMessage(MSG_ERROR);
                          msg.obj = e;
                          msg.sendToTarget();
                        }
                      }
              );
            }
          } else {
            //locate the file in the app documents directory and show a prompt to open it (if able)
            String fileName = getAttachmentFileName(attachmentInfo);
            File file = new File(attachmentDownloadDir,fileName);
            if (file.exists()) {
              Intent intent = new Intent();
              intent.setAction(android.content.Intent.ACTION_VIEW);

              intent.setDataAndType(Uri.fromFile(file), (attachmentInfo.getContentType()));
              // The cast requires the view's context to be an Activity.
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              try {
                ((Activity) getContext()).startActivity(intent);
              } catch (ActivityNotFoundException anfe) {
                Toast.makeText(
                        getContext(),
                        Popup.getPopupString(
                            "ags_no_application_available_to_view_this_file_type",
                            "No application available to view this file type", getContext()), Toast.LENGTH_SHORT)
                    .show();
              }
            }
          }
        }
      });

      addView(this.thumbnailView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

      // A fixed ID so showError can place its label below this one.
      nameLabel.setId(1);
      // The label shows the last dot-separated part of the name in upper case, so "site.photo.jpg"
      // shows "JPG". A name with no dot, such as "notes" of type "text/plain", shows "TEXT".
      String[] nameParts = attachmentInfo.getName().split("[.]");
      String type;
      if (nameParts.length >= 2) {
        type = nameParts[nameParts.length - 1];
      } else {
        type = mimeType;
      }
      nameLabel.setText(type.toUpperCase(Locale.getDefault()));
      nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
      nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
      nameLabel.setTextColor(Color.WHITE);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      addView(nameLabel, lp);

      // Added last and aligned to the bottom, so the panel lies over the lower edge of the
      // thumbnail.
      detailsPanel = new AttachmentDetailsPanel(context);
      if (this.downloaded) {
        detailsPanel.showDownloadedStatus();
      }
      lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      addView(detailsPanel, lp);
    }

    /**
     * Each call adds another label; earlier error labels are not removed.
     */
    private void showError(String message) {
      TextView warning = new TextView(getContext());
      warning.setTextColor(Color.RED);
      warning.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
      warning.setPadding(5, 3, 5, 3);
      warning.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
      warning.setText(Popup.getPopupString("ags_error", "Error: ", context) + ":" +"\n" + message);
      warning.setGravity(Gravity.CENTER_HORIZONTAL);

      LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.BELOW, this.nameLabel.getId());
      addView(warning, lp);
    }

    /**
     * Reads the whole file into memory, decodes only its bounds, then picks a sample size so the
     * longer side fits columnWidth. For a 4000x3000 image and a width of 300, sampleSize rises to
     * 14, since 4000/13 is 307 and 4000/14 is 285.
     */
    Bitmap decodeThumbnail(File imageFile) {
      int IMAGE_MAX_SIZE = columnWidth;

      // Read the byte array of this image.
      byte[] buffer = new byte[(int) imageFile.length()];
      InputStream is = null;
      try {
        is = new FileInputStream(imageFile);
        is.read(buffer);
      } catch (final FileNotFoundException ex) {
        showError(Popup.getPopupString("ags_attachment_does_not_exist_on_disk",
                  "The Attachment does not exist on disk", context));
          ex.printStackTrace();
      } catch (final IOException ex) {
          showError(Popup.getPopupString("ags_attachment_could_not_be_read_from_disk",
                  "The Attachment could not be read from disk", context));
          ex.printStackTrace();
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }
      }

      // Find the dimensions of the image for use with sample sizing below.
      BitmapFactory.Options options = new BitmapFactory.Options();

      // Set to decode only bounds - reduces memory usage.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
      Bitmap bm = null;
      // Bounds stay at -1 when the bytes are not a decodable image; the null result then clears
      // the thumbnail.
      if (options.outWidth == -1 || options.outHeight == -1) {
        // the image is faulty or can't be decoded. Return null.
        return bm;
      }

      int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

      // fit the image into it's parent's bounds
      int sampleSize = 1;
      // The loop stops at the first divisor that brings the longer side to at most IMAGE_MAX_SIZE;
      // images already within bounds keep 1.
      while (originalSize / sampleSize > IMAGE_MAX_SIZE) {
        sampleSize++;
      }

      // Decode the bitmap with the inSampleSize set
      options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;
      options.inPurgeable = true;
      bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

      return bm;
    }

    @Override
    public void setEditMode(boolean edit) {
      this.detailsPanel.setEditMode(edit);
    }

    /**
     * Shows the spinner before the request, then writes the stream the table returns into the
     * attachment file and reports completion through downloadHandler. Only geodatabase tables are
     * handled.
     */
    private void retrieveFromTable() {
      FeatureTablePopupInfo featureTablePopupInfo = (FeatureTablePopupInfo) popup.popupInfo;
      final FeatureTable featureTable = featureTablePopupInfo.getTable();
      if(featureTable instanceof GeodatabaseFeatureTable){
        final  GeodatabaseFeatureTable gdbTable = (GeodatabaseFeatureTable) featureTable;
        downloadHandler.sendEmptyMessage(MSG_PROGRESS);
        gdbTable.retrieveAttachment(objectId, attachmentInfo.getId(), new CallbackListener() {
          @Override
          public void onCallback(Object o) {
            saveAttachment((InputStream) o);
          }

          @Override
          public void onError(Throwable throwable) {
            Message msg = downloadHandler.obtainMessage(MSG_ERROR);
            msg.obj = throwable;
            msg.sendToTarget();
          }

          // Copies the stream in 1 KB chunks. On an IOException msg.obj stays null, so
          // MSG_COMPLETE only removes the spinner. Both streams are closed before the message is
          // sent.
          public void saveAttachment(InputStream inputStream){
            Message msg = downloadHandler.obtainMessage(MSG_COMPLETE);

            // read data
            File file = attachmentManager.getAttachmentFile(getAttachmentFileName(attachmentInfo));

            byte[] buf = new byte[1024];
            FileOutputStream fos = null;
            try {
              fos = new FileOutputStream(file);
              int read;
              while ((read = inputStream.read(buf)) != -1) {
                fos.write(buf, 0, read);
              }
              msg.obj = file;
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
              try {
                if (inputStream != null)
                  inputStream.close();
                if (fos != null)
                  fos.close();
              } catch (Exception e) {
              }
            }
            msg.sendToTarget();
          }
        });
      }
    }


    /**
     * A PopupWindow holding a ListView, dropped down below the anchor view. A tap on an item is
     * relayed to the list's selection listener, and then the window closes.
     */
    private class AnchoredListMenu {
      ListView listView;
      PopupWindow popupWindow;
      private View anchorView;
      
      public AnchoredListMenu(View anchorView){
        this.listView = new ListView(anchorView.getContext());
        listView.setBackgroundColor(Color.DKGRAY);
        listView.setPadding(2, 2, 2, 2);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(lp);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // ListView taps do not fire OnItemSelectedListener, so the click is passed on to it by
            // hand.
            if(listView.getOnItemSelectedListener() != null)
              listView.getOnItemSelectedListener().onItemSelected(adapterView,view,position,id);
            popupWindow.dismiss();
          }
        });
        
        this.anchorView = anchorView;
        this.popupWindow = new PopupWindow(listView);
      }

      /**
       * Shows the window first, then measures the list and resizes the window to the anchor's
       * width. The new height is the list's measured height multiplied by the adapter's item
       * count.
       */
      public void show2(){
        popupWindow.setWidth(anchorView.getWidth());
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, with outside touch enabled, touching outside the
        // window dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAsDropDown(anchorView);
        
        listView.measure(anchorView.getWidth(),0);
        int width = listView.getMeasuredWidth();
        int height = Math.round(listView.getMeasuredHeight()*this.getAdapter().getCount());
                
        popupWindow.update(anchorView, 0, 0, width, height);
        
      }
      
      public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
        this.listView.setOnItemSelectedListener(listener);
      }
      
      public ListAdapter getAdapter(){
        return this.listView.getAdapter();
      }
      
      public void setAdapter(ListAdapter adapter){
        this.listView.setAdapter(adapter);
      }
    }


    /**
     * Supplies the menu entries. It reads the enclosing view's downloaded flag on every call, so
     * the entries follow the current download state.
     */
    private class MenuOptionsAdapter implements ListAdapter {
      private MENU_OPTIONS[] notDownloadedOptions = {MENU_OPTIONS.DOWNLOAD,MENU_OPTIONS.DELETE};
      private MENU_OPTIONS[] downloadedOptions = {MENU_OPTIONS.OPEN, MENU_OPTIONS.DELETE};

      @Override
      public boolean areAllItemsEnabled() {
        return true;
      }

      @Override
      public boolean isEnabled(int position) {
        return true;
      }

      @Override
      public int getCount() {
        return downloaded ? downloadedOptions.length : notDownloadedOptions.length;
      }

      @Override
      public Object getItem(int arg0) {
        return getOption(arg0);
      }

      public MENU_OPTIONS getOption(int index) {
        MENU_OPTIONS option = null;
        // An index past the end of the current option array returns null.
        if (downloaded) {
          if(index < downloadedOptions.length)
            option = downloadedOptions[index];
        }else {
          if(index < notDownloadedOptions.length)
            option = notDownloadedOptions[index];
        }

        return option;
      }

      @Override
      public long getItemId(int arg0) {
        return arg0;
      }

      @Override
      public int getItemViewType(int arg0) {
        return VIEW_TYPE_ATTACHMENT;
      }

      @Override
      public View getView(int arg0, View arg1, ViewGroup arg2) {
        TextView textView;

        // A recycled row is reused as it is; only its text is replaced below.
        if (arg1 != null) {
          textView = (TextView) arg1;
        } else {
          textView = new TextView(context);
          textView.setMinHeight(PopupUtil.convertDpInPixels(context, 48));
          textView.setMinWidth(PopupUtil.convertDpInPixels(context, 196));
          textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
          textView.setPadding(PopupUtil.convertDpInPixels(context, 16),0,PopupUtil.convertDpInPixels(context, 16),0);
          textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
          textView.setBackgroundColor(Color.WHITE);
          textView.setLayoutParams(new AbsListView.LayoutParams(
              AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        }

        String text = null;
        MENU_OPTIONS option = getOption(arg0);
        switch (option) {
        case DOWNLOAD:
          // This overload can return null, so each case falls back to an English label.
          text = Popup.getPopupString("ags_download", context);
          if(text == null)
            text = "Download";
          break;
        case DELETE:
          text = Popup.getPopupString("ags_delete", context);
          if(text == null)
            text = "Delete";
          break;
        case OPEN:
          text = Popup.getPopupString("ags_open", context);
          if(text == null)
            text = "Open";
          break;
        }
        textView.setText(text);
        return textView;
      }

      @Override
      public int getViewTypeCount() {
        return 1;
      }

      @Override
      public boolean hasStableIds() {
        return false;
      }

      @Override
      public boolean isEmpty() {
        return false;
      }

      /**
       * Observers are ignored; the options are fixed while the menu is shown.
       */
      @Override
      public void registerDataSetObserver(DataSetObserver arg0) {

      }

      @Override
      public void unregisterDataSetObserver(DataSetObserver arg0) {

      }
    }


    /**
     * Shows the name and size labels over a translucent background. In edit mode the panel becomes
     * the tap target for the option menu.
     */
    private class AttachmentDetailsPanel extends LinearLayout implements PopupEditable {

      private boolean editing = false;
      AttachmentMenuBackgroundDrawable backgroundDrawable;
      private OnClickListener menuClickListener;

      private TextView sizeLabel;


      public AttachmentDetailsPanel(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, 0);

        backgroundDrawable = new AttachmentMenuBackgroundDrawable();
        setBackgroundDrawable(backgroundDrawable);

        // create our click listener which brings up the Edit Menu
        menuClickListener = new OnClickListener() {
          // Created on the first tap and reused. The adapter and listener are replaced on each
          // tap, so the options reflect the current state.
          AnchoredListMenu menu;

          @Override
          public void onClick(View view) {
            if(menu == null)
              menu = new AnchoredListMenu(AttachmentDetailsPanel.this);

            // create a new Adapter which provides our options
            menu.setAdapter(new MenuOptionsAdapter());

            menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView materialAdditionalInfoInfoAdapterView, View materialAdditionalInfoInfoView, int i,
                  long l) {
                MENU_OPTIONS option = ((MenuOptionsAdapter)menu.getAdapter()).getOption(i);
                switch (option) {
                case DOWNLOAD:
                  if(popup.popupInfo instanceof FeatureTablePopupInfo){
                    retrieveFromTable();
                  }else {
                    attachmentManager.downloadAttachment(objectId, (int) attachmentInfo.getId(),
                            getAttachmentFileName(attachmentInfo),
                            new AttachmentManager.AttachmentDownloadListener() {
                              @Override
                              public void onAttachmentDownloading() {
                                downloadHandler.sendEmptyMessage(MSG_PROGRESS);
                              }

                              @Override
                              public void onAttachmentDownloaded(File file) {
                                Message msg = downloadHandler.obtainMessage(MSG_COMPLETE);
                                msg.obj = file;
                                msg.sendToTarget();
                              }

                              @Override
                              public void onAttachmentDownloadFailed(Exception e) {
                                Message msg = downloadHandler.obtainMessage(MSG_ERROR);
                                msg.obj = e;
                                msg.sendToTarget();
                              }
                            }
                    );
                  }
                  break;
                // Deletes the local copy first. A NEW entry is dropped from the map entirely,
                // because nothing exists on the server to delete; any other entry is marked
                // DELETED and reported to the listener and the popup.
                case DELETE:
                  String attachmentFileName = getAttachmentFileName(attachmentInfo);
                  if(attachmentFileName != null)
                    attachmentManager.deleteAttachment(attachmentFileName);

                  if(ATTACHMENT_STATUS.NEW.equals(mAttachmentInfos.get(attachmentInfo))){
                    mAttachmentInfos.remove(attachmentInfo);
                  }else{
                    mAttachmentInfos.put(attachmentInfo, ATTACHMENT_STATUS.DELETED);
                    if(listener != null)
                      listener.onAttachmentRemoved(attachmentInfo);
                    if(popup.getPopupListener() != null)
                      popup.getPopupListener().onPopupModified();
                  }

                    // Called directly rather than through the handler, because this runs inside a
                    // UI click.
                    notifyDataSetChanged();
                    AttachmentView.this.postInvalidate();
                  break;
                case OPEN:
                  //locate the file in the app documents directory and show a prompt to open it (if able)
                  String fileName = getAttachmentFileName(attachmentInfo);
                  File file = new File(attachmentDownloadDir,fileName);
                  if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);

                    intent.setDataAndType(Uri.fromFile(file), (attachmentInfo.getContentType()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                      ((Activity) getContext()).startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                      Toast.makeText(
                              getContext(),
                              Popup.getPopupString(
                                  "ags_no_application_available_to_view_this_file_type",
                                  "No application available to view this file type", getContext()), Toast.LENGTH_SHORT)
                          .show();
                    }
                  }
                  break;
                }
              }

              @Override
              public void onNothingSelected(AdapterView materialAdditionalInfoInfoAdapterView) {

              }
            });
            menu.show2();
          }
        };

        TextView nameLabel = new TextView(context);
        nameLabel.setTextColor(Color.WHITE);
        nameLabel.setSingleLine();
        nameLabel.setEllipsize(TextUtils.TruncateAt.START);
        nameLabel.setSelected(true);
        nameLabel.setPadding(5, 0, 5, 0);
        nameLabel.setGravity(Gravity.LEFT);
        nameLabel.setText(attachmentInfo.getName());

        addView(nameLabel);

        String downloadedText;

        sizeLabel = new TextView(context);
        sizeLabel.setTextColor(Color.WHITE);
        sizeLabel.setSingleLine();
        sizeLabel.setPadding(5, 0, 5, 0);
        sizeLabel.setGravity(Gravity.LEFT);
        // if less than 1000 KB display sizeLabel in KB format
        if ((attachmentInfo.getSize() / 1024) < 1000) {
          String kilobyteAbbrev = Popup.getPopupString("ags_kilobyte_abbreviation", context);
          if (kilobyteAbbrev == null)
            kilobyteAbbrev = "KB";
          downloadedText = (attachmentInfo.getSize() / 1024) + " " + kilobyteAbbrev;
        } else {
          String megabyteAbbrev = Popup.getPopupString("ags_megabyte_abbreviation", context);
          if (megabyteAbbrev == null)
            megabyteAbbrev = "MB";
          downloadedText = ((attachmentInfo.getSize() / 1024) / 1024) + " " + megabyteAbbrev;
        }
        sizeLabel.setText(downloadedText);
        addView(sizeLabel);
      }

      /**
       * Replaces the size text with the "Downloaded" string once the file is on disk.
       */
      public void showDownloadedStatus() {
        String downloaded = Popup.getPopupString("ags_attachment_downloaded", "Downloaded", getContext());
        sizeLabel.setText(downloaded);
      }

      @Override
      public void setEditMode(boolean edit) {
        // Only real changes are applied. The click listener is attached only while editing, so the
        // menu can only open in edit mode.
        if (edit != editing) {
          backgroundDrawable.setEditMode(edit);
          setOnClickListener(edit ? menuClickListener : null);
          editing = edit;
        }
      }
    }

    /**
     * A Drawable implementation which provides the menu background: a translucent gray rectangle. When edit mode is
     * enabled, a light-gray triangle is drawn in the bottom-right corner to display the interactivity.
     * 
     */
    protected class AttachmentMenuBackgroundDrawable extends ShapeDrawable implements PopupEditable {

      boolean showCornerMark = false;

      public AttachmentMenuBackgroundDrawable() {
        super(new RectShape());
      }

      /**
       * Fills the bounds with grey at alpha 180, then draws the corner triangle if it is enabled.
       * For a 60-pixel-tall panel, h is 60/3 - 2 = 18, so the triangle has corners at (right-2,
       * bottom-2), (right-2, bottom-18) and (right-18, bottom-2).
       */
      @Override
      public void draw(Canvas canvas) {
        Paint paint = new Paint();
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        int borderWidth = 2;

        // fill
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(180, 100, 100, 100));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        // corner mark
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);

        if (showCornerMark) {
          // draw a filled triangle in the bottom-right corner
          Path path = new Path();
          int h = ((bounds.bottom - bounds.top) / 3) - borderWidth;

          path.moveTo(bounds.right - borderWidth, bounds.bottom - borderWidth);
          path.lineTo(bounds.right - borderWidth, bounds.bottom - h);
          path.lineTo(bounds.right - h, bounds.bottom - borderWidth);
          path.close();
          canvas.drawPath(path, paint);
        }
      }

      @Override
      public void setEditMode(boolean edit) {
        // Only stores the flag; the triangle appears or disappears the next time draw runs.
        showCornerMark = edit;
      }
    }
  }

  InternalAttachmentAdapterListener getListener() {
    return this.listener;
  }

  void setListener(InternalAttachmentAdapterListener listener) {
    this.listener = listener;
  }

  /**
   * Callbacks for retrieval starting, the retrieved list (null is possible on the table path), a
   * local addition and a deletion of an existing attachment.
   */
  interface InternalAttachmentAdapterListener {
    void onAttachmentRetrieving();
    void onAttachmentsRetrieved(List<AttachmentInfo> attachmentInfos);
    void onAttachmentAdded(AttachmentInfo attachmentInfo);
    void onAttachmentRemoved(AttachmentInfo attachmentInfo);
  }
}
