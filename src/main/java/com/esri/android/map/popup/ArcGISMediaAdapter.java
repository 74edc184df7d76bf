/*
 * Supplies grid cells that show a popup's media, meaning charts and images. The constructor
 * filters the popup's media infos, dropping images whose formatted URL comes out empty. getView
 * builds a RelativeLayout, or reuses a recycled one, holding a MediaView with id 1 and a title
 * strip with id 2 laid over its bottom edge. Each MediaView renders on a background pool: charts
 * are drawn into a bitmap and images are fetched and decoded. Results reach the UI thread through
 * its Handler, which swaps the spinner for the bitmap or for an error text and marks the view
 * LOADED. The chart classes read values from the popup's feature and labels from its popupInfo,
 * and take their colors and fonts from ArcGISPopupStyle.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.achartengine.internal.chart.AbstractChart;
import org.achartengine.internal.chart.BarChart;
import org.achartengine.internal.chart.PointStyle;
import org.achartengine.internal.chart.LineChart;
import org.achartengine.internal.chart.PieChart;
import org.achartengine.internal.model.CategorySeries;
import org.achartengine.internal.model.XYMultipleSeriesDataset;
import org.achartengine.internal.model.XYSeries;
import org.achartengine.internal.renderer.DefaultRenderer;
import org.achartengine.internal.renderer.SimpleSeriesRenderer;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;
import org.achartengine.internal.renderer.XYSeriesRenderer;

/***
 * 
 * ArcGISMediaAdapter is an adapter used for rendering media (i.e images and
 * charts) associated with a popup.
 *
 */
public class ArcGISMediaAdapter implements ListAdapter {

  /**
   * Stored after the media list is built; getView uses it to create every new container, MediaView
   * and title view.
   */
  private Context context;

  /***
   * Media that should be rendered in the grid
   */
  protected ArrayList<PopupMediaInfo> mMediaInfos = new ArrayList<PopupMediaInfo>();

  /***
   * Media views cached by position
   */
  protected ArrayList<MediaView> mMediaViewCache;

  Popup popup;

  /**
   * Resolves the title and image URL templates of each media info against popup.mFeatureType, both
   * here and in getView.
   */
  ArcGISValueFormat valueFormat;

  /***
   * Creates an instance of {@link ArcGISMediaAdapter} for the media of the
   * given popup
   */
  public ArcGISMediaAdapter(Context context, Popup popup) {

    this.popup = popup;
    valueFormat = new ArcGISValueFormat(popup);

    // A popup whose info is missing or not an ArcGISPopupInfo keeps mMediaInfos empty, so getCount
    // returns 0 and isEmpty returns true.
    if (this.popup.popupInfo != null && popup.popupInfo instanceof ArcGISPopupInfo) {
      PopupMediaInfo[] infos = ((ArcGISPopupInfo) popup.popupInfo).getMediaInfos();

      if (infos != null) {

        // Only add image media whose URL resolves to some value
        for (PopupMediaInfo pmi : infos) {
          // Image media are kept only when their URL template formats to a non-empty string, so a
          // cell never has to render a missing image. Chart media pass unchecked.
          if (pmi.getValue() instanceof PopupImageMediaValue) {
            PopupImageMediaValue piv = (PopupImageMediaValue) pmi.getValue();

            String url = valueFormat.formatValue(this.popup.mFeatureType, piv.getSourceURL(), null);
            if (url != null && url.length() > 0) {
              mMediaInfos.add(pmi);
            }
          } else {
            mMediaInfos.add(pmi);
          }
        }
        // Created only when media infos exist. With none, getCount is 0 and getView is never asked
        // for a position.
        mMediaViewCache = new ArrayList<MediaView>(mMediaInfos.size());
      }
    }

    this.context = context;

    // Convert the dp values to pixels
    columnWidth = PopupUtil.convertDpInPixels(context, columnWidth);
    spacing = PopupUtil.convertDpInPixels(context, spacing);
  }

  @Override
  public int getCount() {
    return mMediaInfos == null ? 0 : mMediaInfos.size();
  }

  @Override
  public PopupMediaInfo getItem(int position) {
    return mMediaInfos == null ? null : mMediaInfos.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  private static final int COLUMN_COUNT = 1;

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    // Positions index the filtered list, not the raw media info array of the popup info.
    final PopupMediaInfo media = mMediaInfos.get(position);

    RelativeLayout mediaViewContainer = null;

    if (media != null) {
      // Recycled path: the container came from an earlier call, so its children are found by the
      // ids given to them below.
      if (convertView != null) {

        mediaViewContainer = (RelativeLayout) convertView;
        // Id 1 is the MediaView and id 2 is the title TextView. Both ids are assigned in the
        // fresh-view branch.
        MediaView mediaView = (MediaView) mediaViewContainer.findViewById(1);

        // Initialize the layout params
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
        // -1 is the value RelativeLayout uses for a true rule, which centers the media view in the
        // cell.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        mediaView.setLayoutParams(params);

        TextView textView = (TextView) mediaViewContainer.findViewById(2);

        // Initialize the layout params
        params = new RelativeLayout.LayoutParams(columnWidth, columnWidth / 5);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
        textView.setLayoutParams(params);

        // Check the view to see if the media has changed since its last
        // view
        // If it has changed, setup the media view to show the new
        // media
        if (!media.equals(mediaView.getMediaInfo())) {
          // The media info must be replaced before load, because load's background task reads
          // mediaInfo when it runs. A cell that still shows the same media keeps its finished
          // bitmap and is not reloaded.
          mediaView.setMediaInfo(media);
          mediaView.load();
          String title = valueFormat.formatValue(popup.mFeatureType, media.getTitle(), null);
          textView.setText(title);
        }
      } else {

        // Create a new media view to show the visual for the
        // given position
        mediaViewContainer = new RelativeLayout(context);
        // The MediaView creates its Handler during construction, so it has to be built on the UI
        // thread, and getView is called there.
        MediaView mediaView = new MediaView(context, popup, media);

        mediaView.setId(1);

        // Loading starts before the view is attached. The bitmap or error arrives later through
        // the handler and triggers its own layout.
        mediaView.load();

        // Cache the view unless one is already cached for this position
        if (position < mMediaViewCache.size() && mMediaViewCache.get(position) != null) {
        } else {
          for (int i = mMediaViewCache.size(); i <= position; i++) {
            mMediaViewCache.add(null);
          }
          mMediaViewCache.add(position, mediaView);
        }

        // Initialize the layout params
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        mediaView.setLayoutParams(params);

        mediaViewContainer.addView(mediaView);

        String title = valueFormat.formatValue(popup.mFeatureType, media.getTitle(), null);

        TextView textView = new TextView(context);
        textView.setId(2);
        textView.setSingleLine();
        textView.setText(title);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Semi-transparent grey (alpha 180 of 255) keeps the white title readable over any image.
        textView.setBackgroundColor(Color.argb(180, 100, 100, 100));

        // Initialize the layout params
        params = new RelativeLayout.LayoutParams(columnWidth, columnWidth / 5);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
        textView.setLayoutParams(params);

        mediaViewContainer.addView(textView);
      }

      // Size the container to the column width
      mediaViewContainer.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
    }

    // Returns null when the list holds a null media info.
    return mediaViewContainer;
  }

  @Override
  public boolean hasStableIds() {
    // Ids equal positions, and the filtered list never changes after construction, so they stay
    // stable.
    return true;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1; // Only one type of row
  }

  @Override
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {

  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {

  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  public int getColumnWidth() {
    // Returns pixels, because the constructor converted the default from dp.
    return columnWidth;
  }

  public void setColumnWidth(int columnWidth) {
    // Stored as given, with no dp conversion. Only cells built or rebound by later getView calls
    // use the new size.
    this.columnWidth = columnWidth;
  }

  /**
   * In dp until the constructor converts it to pixels.
   */
  private int columnWidth = 300;
  private int spacing = 1;

  interface MediaAdapterListener {
    void onNoMediaToDisplay();
  }

  /**
   * A square cell that shows a spinner until its media has been rendered off the UI thread, and
   * then shows the bitmap or an error message.
   */
  static class MediaView extends RelativeLayout {

    // Message codes
    protected static final int MSG_BITMAP = 0;
    /**
     * MSG_ERROR and MSG_NO_URL carry a String message in obj. MSG_BITMAP carries a Bundle holding
     * the bitmap.
     */
    protected static final int MSG_ERROR = 1;
    protected static final int MSG_DONE = 2;
    protected static final int MSG_NO_URL = 3;

    /**
     * Notified on every status change: LOADING from load, and LOADED from the handler.
     */
    protected interface LoadStatusListener {
      void onLoadStatusChanged(STATUS newStatus);
    }

    protected enum STATUS {
      NOT_LOADED, LOADING, LOADED
    }

    PopupMediaInfo mediaInfo;
    Popup popup;
    Bitmap bitmap;
    ArcGISValueFormat valueFormat;
    private AbstractChart chart;

    protected LoadStatusListener loadStatusListener;

    /**
     * Moves to LOADING in load and to LOADED in the handler on success, on error and on a missing
     * URL.
     */
    STATUS status = STATUS.NOT_LOADED;

    /***
     * Message handler to pass messages back to UI thread
     */
    final Handler handler = new Handler(new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg) {

        // Runs on the thread that built the view, so all view changes made after a background load
        // happen here.
        switch (msg.what) {
          case MSG_BITMAP:

            Bundle data = (Bundle) msg.obj;
            // The key matches the one load uses when it bundles the rendered bitmap.
            Bitmap bm = data.getParcelable("bitmap");
            imageView.setImageBitmap(bm);
            // CENTER_CROP fills the square cell and cuts off whatever overflows, instead of
            // letting the image stretch.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setFocusable(false);
            imageView.setFocusableInTouchMode(false);
            imageView.setOnTouchListener(null);
            imageView.setBackgroundColor(Color.argb(255, 250, 250, 250));

            // Replaces the wrap-content params from the constructor so the finished image fills
            // the whole cell, unlike the small centered spinner.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            imageView.setLayoutParams(params);

            status = STATUS.LOADED;
            if (loadStatusListener != null) {
              loadStatusListener.onLoadStatusChanged(status);
            }
            // requestLayout is needed because the image view's size changed. postInvalidate
            // redraws the cell.
            requestLayout();
            postInvalidate();

            break;
          // Both failure codes hide the image and then fall through into MSG_DONE, which marks the
          // load finished and notifies the listener.
          case MediaView.MSG_ERROR:
          case MediaView.MSG_NO_URL:
            imageView.setVisibility(View.GONE);
            String message = (String) msg.obj;

            // Kept so getErrorMessage can report why the cell shows no media.
            errorMessage = message;

            // A null message skips the red text, leaving an empty light-grey cell.
            if (message != null) {
              TextView messageView = new TextView(getContext());
              messageView.setText(message);
              messageView.setGravity(Gravity.CENTER);
              messageView.setTextColor(Color.RED);
              messageView.setTypeface(Typeface.DEFAULT_BOLD);

              // Initialize the layout params
              RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
              errorParams.setMargins(10, 10, 10, 10);
              errorParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
              addView(messageView, errorParams);
            }
          // Reached directly by the out-of-memory path in load. On that path the String in obj is
          // not displayed.
          case MediaView.MSG_DONE:
            status = STATUS.LOADED;
            if (loadStatusListener != null) {
              loadStatusListener.onLoadStatusChanged(status);
            }

            requestLayout();
            postInvalidate();
            break;
          default:
            break;
        }

        return true;
      }
    });

    ImageView imageView;
    /**
     * Stays null after a successful load. It is set only by the error and no-URL paths.
     */
    String errorMessage;

    private ArcGISPopupStyle popupStyle;

    public MediaView(Context context, Popup popup, PopupMediaInfo mediaInfo) {
      super(context);

      this.mediaInfo = mediaInfo;
      this.popup = popup;
      valueFormat = new ArcGISValueFormat(popup);

      // The popup's layout style has to be an ArcGISPopupStyle, because the cast fails otherwise.
      // Every chart subclass below takes its fonts and colors from this object.
      popupStyle = (ArcGISPopupStyle) popup.getLayout().getStyle();

      // Set the background color to light gray
      setBackgroundColor(Color.argb(255, 250, 250, 250));

      // Used only to borrow its indeterminate drawable
      ProgressBar drawable = new ProgressBar(getContext());

      imageView = new ImageView(getContext());
      imageView.setPadding(4, 4, 4, 4);

      // Get the indeterminate drawable
      Drawable indeterminateDrawable = drawable.getIndeterminateDrawable();

      if (indeterminateDrawable instanceof Animatable) {
        ((Animatable) indeterminateDrawable).start();
        // Starting the animation and setting the image view as the drawable's callback lets the
        // spinner frames redraw the image view without a visible ProgressBar.
        indeterminateDrawable.setCallback(imageView);
      }

      imageView.setImageDrawable(indeterminateDrawable);

      // Wrap-content keeps the spinner at its own size and centered until a bitmap replaces it.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
      addView(imageView, params);
    }

    /**
     * Carries a user-facing message that load's catch shows as the cell's error text. loadBitmap
     * also uses it for image failures.
     */
    private class ChartException extends Exception {
      private static final long serialVersionUID = 1L;

      public ChartException(String message) {
        super(message);
      }
    }

    /***
     * Starts rendering the media view. The work runs in the background on a
     * thread pool
     */
    public void load() {

      // Resetting to LOADING and removing all children clears any earlier result before the new
      // task starts.
      status = STATUS.LOADING;
      // A reload shows the image view again, without the text of an earlier failure.
      removeAllViews();
      imageView.setVisibility(View.VISIBLE);
      addView(imageView);
      if (loadStatusListener != null) {
        loadStatusListener.onLoadStatusChanged(status);
      }

      // Runs on a shared background pool, so chart and bitmap are written off the UI thread. Only
      // the handler touches views.
      ThreadPools.getLazyPool().submit(new Runnable() {

        @Override
        public void run() {
          try {
            switch (mediaInfo.getType()) {
              // COLUMNCHART passes true, giving a horizontal renderer orientation. BARCHART passes
              // false, giving vertical.
              case COLUMNCHART: {
                chart = new BarChartMedia(popupStyle, true);
                bitmap = renderChart(chart);
              }
                break;
              case BARCHART: {
                chart = new BarChartMedia(popupStyle, false);
                bitmap = renderChart(chart);
              }
                break;
              case LINECHART: {
                chart = new LineChartMedia(popupStyle);
                bitmap = renderChart(chart);
              }
                break;
              case PIECHART: {
                chart = new PieChartMedia(popupStyle);
                bitmap = renderChart(chart);
              }
                break;
              case IMAGE:
                PopupImageMediaValue media = (PopupImageMediaValue) mediaInfo.getValue();
                // The URL is formatted again here, against the same feature type the adapter used
                // when it kept this media.
                String data = valueFormat.formatValue(popup.mFeatureType, media.getSourceURL(), null);

                // An empty URL goes to MSG_NO_URL and ends the task without sending a bitmap.
                if (data == null || data.length() == 0) {
                  showError("No URL provided", MSG_NO_URL);
                  return;
                }

                // Failures inside loadBitmap come back as ChartException and reach the catch
                // below.
                bitmap = loadBitmap(data);

                break;
              default:
                break;
            }
          } catch (ChartException ce) {

            // Show the error that occurred while creating the media
            showError(ce.getMessage(), MSG_ERROR);
            return;
          } catch (NumberFormatException e) {
            // A chart field whose value is not a number
            showError("Invalid chart", MSG_ERROR);
            return;
          } catch (OutOfMemoryError e) {
            // Memory failures outside loadBitmap, such as while allocating the chart bitmap, end
            // here and are reported as done rather than as an error.
            showError("Ran out of memory when retrieving this media", MSG_DONE);
            return;
          }

          // The bitmap is wrapped in a Bundle because the handler reads it back by key.
          Message msg = handler.obtainMessage(MSG_BITMAP);

          Bundle bundle = new Bundle();
          bundle.putParcelable("bitmap", bitmap);

          msg.obj = bundle;

          msg.sendToTarget();
        }
      });
    }

    public Bitmap getBitmap() {
      // Written by the background task. It is null until a load succeeds.
      return bitmap;
    }

    public AbstractChart getChart() {
      return chart;
    }

    /**
     * Null unless the last load failed or had no URL.
     */
    public String getErrorMessage() {
      return errorMessage;
    }

    PopupMediaInfo getMediaInfo() {
      return mediaInfo;
    }

    void setMediaInfo(PopupMediaInfo mediaInfo) {
      this.mediaInfo = mediaInfo;
    }

    /**
     * Can be called from any thread. The message is handled on the handler's thread.
     */
    void showError(String message, final int msgKey) {
      Message msg = handler.obtainMessage(msgKey);
      msg.obj = message;
      msg.sendToTarget();
    }

    private Bitmap decodeBitmap(byte[] data) {

      BitmapFactory.Options options = new BitmapFactory.Options();
      // Asks the decoder for a purgeable bitmap that may share the input array. Both decode paths
      // in this class use these options.
      options.inInputShareable = true;
      options.inPurgeable = true;

      return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Maps malformed URLs, I/O errors, low memory and any other exception to ChartException
     * messages, which load turns into error text. A null URL returns null without a fetch.
     */
    Bitmap loadBitmap(String url) throws ChartException {
      Bitmap result = null;

      if (url != null) {

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream input = null;

        try {

          // The whole response is read into memory before it is decoded, with no extra parameter
          // map.
          byte[] data2 = ServiceFetcher.fetchBytes(url, (Map) null);

          // Decode the bitmap
          result = decodeBitmap(data2);

        } catch (MalformedURLException e) {
          throw new ChartException("Cannot load image due to an invalid url");
        } catch (IOException e) {
          throw new ChartException("Cannot load image");
        } catch (OutOfMemoryError ex) {
          throw new ChartException("cannot load image due to low memory");
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new ChartException("Cannot load image");
        } finally {
          try {
            data.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }

          if (input != null) {
            try {
              input.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
      return result;
    }

    Bitmap renderChart(AbstractChart chart) {

      // A fixed 512 x 512 ARGB_8888 surface takes 512 * 512 * 4 = 1,048,576 bytes, regardless of
      // the cell size.
      final Bitmap bm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bm);
      // The chart draws its full area onto the bitmap. Scaling to the cell happens later in the
      // image view.
      chart.draw(canvas, 0, 0, 512, 512, new Paint());

      // Round-trip the bitmap through PNG bytes and decode it with
      // purgeable options
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      byte[] bytes = null;

      // Convert the bitmap to a PNG Byte stream
      if (bm.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
        // bytes stays null if PNG compression reports failure.
        bytes = stream.toByteArray();
      }

      // Close the stream no matter what
      try {
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // Decoding the PNG bytes gives a copy made with the purgeable options, so the large drawn
      // bitmap can be released.
      Bitmap temp = decodeBitmap(bytes);

      // Free the rendered chart bitmap
      bm.recycle();

      // The caller receives only the decoded copy. The original was recycled just above and must
      // not be used.
      return temp;
    }

    int[] getChartMargins() {
      // Shared by all three chart types, so every chart keeps the same padding inside its 512 px
      // square.
      return new int[] {10, 20, 10, 20};
    }

    public STATUS getStatus() {
      return status;
    }

    /**
     * Pie chart with one slice per configured field. Each slice is labelled with the field's label
     * and sized by the feature's numeric attribute value.
     */
    private class PieChartMedia extends PieChart implements ArcGISPopupStyle.IPopupStylable {

      private static final long serialVersionUID = 1L;
      private DefaultRenderer renderer;
      private int fieldCount;

      public PieChartMedia(ArcGISPopupStyle style) throws ChartException {
        // The series title is the raw media title, not the formatted one shown in the cell's
        // strip.
        super(new CategorySeries(mediaInfo.getTitle()), new DefaultRenderer());
        PopupChartMediaValue v = (PopupChartMediaValue) mediaInfo.getValue();

        // fieldCount must be set before applyStyle, which creates one series renderer per field.
        fieldCount = v.getFields() == null ? 0 : v.getFields().length;

        // The renderer must be taken from the superclass before applyStyle runs, because
        // applyStyle writes to it.
        renderer = getRenderer();

        // applyStyle runs once here. Registration then hands this chart to the style together with
        // the elements named by getRegisteredStyle.
        applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
        style.registerStylable(this);
        renderer.setMargins(getChartMargins());
        renderer.setShowLegend(false);

        CategorySeries dataSet = getDataset();

        if (fieldCount > 0) {
          for (String f : v.getFields()) {

            // Get the fields alias
            PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(f);
            // Falls back to the raw field name when popupInfo is missing or the field has no
            // label.
            String alias = fieldInfo != null && fieldInfo.getLabel() != null ? fieldInfo.getLabel() : f;

            // Get the values
            Object field = popup.feature.getAttributeValue(f);
            // Attribute values are parsed from their string form. A null value counts as 0, while
            // text that is not numeric throws NumberFormatException, which load shows as an
            // invalid chart.
            double val = field == null ? 0 : Double.parseDouble(field.toString());

            // Any negative value rejects the whole chart with "Invalid chart", because a pie
            // cannot show a negative share.
            if (val < 0) {
              throw new ChartException("Invalid chart");
            }

            dataSet.add(alias, val);
          }
        }
        // At least one value must be above zero. Fields whose values are all 0 or null, such as 0
        // and 0, fail with "No values", and so does a chart with no fields at all.
        boolean hasPositiveValues = false;
        for (int i = 0; i < dataSet.getItemCount(); i++) {
          if (dataSet.getValue(i) > 0) {
            hasPositiveValues = true;
            break;
          }
        }

        if (!hasPositiveValues) {
          throw new ChartException("No values");
        }
      }

      @Override
      public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
        return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
      }

      @Override
      public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT type) {

        renderer.setLabelsTextSize((float) style.getMediaChartValuesFontSize());
        renderer.setTypeface(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
        renderer.setLabelsColor(style.getMediaChartValuesColor());

        // Removing series renderers from the end avoids index shifting, so repeated calls leave
        // exactly one renderer per field.
        for (int i = renderer.getSeriesRendererCount() - 1; i >= 0; i--) {
          renderer.removeSeriesRenderer(renderer.getSeriesRendererAt(i));
        }

        for (int i = 0; i < fieldCount; i++) {
          int[] colors = style.getColorRamp(i);
          SimpleSeriesRenderer r = new SimpleSeriesRenderer();
          // colors[0] fills the slice and colors[1] outlines it. Both come from the style's ramp
          // entry for the field index.
          r.setColor(colors[0]);
          r.setOutlineColor(colors[1]);
          renderer.addSeriesRenderer(r);
        }
      }
    }

    /**
     * Bar or column chart with one bar per configured field. Labels go on the category axis and
     * attribute values set the bar heights.
     */
    private class BarChartMedia extends BarChart implements ArcGISPopupStyle.IPopupStylable {

      private static final long serialVersionUID = 1L;
      private XYMultipleSeriesRenderer renderer;
      private int fieldCount;

      /**
       * isColumn only picks the renderer orientation. Everything else is the same for both chart
       * types.
       */
      public BarChartMedia(ArcGISPopupStyle style, boolean isColumn) {
        super(new XYMultipleSeriesDataset(), new XYMultipleSeriesRenderer(), BarChart.Type.DEFAULT);

        PopupChartMediaValue mediaValue = (PopupChartMediaValue) mediaInfo.getValue();
        this.fieldCount = mediaValue.getFields() == null ? 0 : mediaValue.getFields().length;

        // Set before applyStyle because applyStyle writes labels, colors and series renderers into
        // it.
        renderer = getRenderer();

        applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
        style.registerStylable(this);

        renderer.setOrientation(isColumn ? XYMultipleSeriesRenderer.Orientation.HORIZONTAL : XYMultipleSeriesRenderer.Orientation.VERTICAL);
        renderer.setPanEnabled(false);
        renderer.setShowLegend(false);
        renderer.setMargins(getChartMargins());
        // The gap between bars is 0.2, set as a plain number.
        renderer.setBarSpacing(0.2);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);

        XYMultipleSeriesDataset dataSet = getDataset();
        // min starts at 0, so the value axis includes zero unless a value is negative. For
        // example, values 4.2, 7.0 and 1.5 give an axis from 0 to 7.0.
        double minValue = 0;
        double maxValue = Double.MIN_VALUE;

        if (fieldCount > 0) {
          CategorySeries categorySeries = new CategorySeries(mediaInfo.getTitle());

          // Add each attribute in our model
          double i = 1;
          for (String attribute : mediaValue.getFields()) {

            // Get the fields alias
            PopupFieldInfo fieldInfo = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(attribute);
            String alias = fieldInfo != null && fieldInfo.getLabel() != null ? fieldInfo.getLabel() : attribute;

            // Get the values
            Object field = popup.feature.getAttributeValue(attribute);

            // Attribute text is rounded to one decimal place, half up. For example, "2.45" gives
            // 2.5 and "12.345" gives 12.3. A null value counts as 0.
            double val = field == null ? 0 : new BigDecimal(field.toString()).setScale(1, RoundingMode.HALF_UP).doubleValue();

            // Labels sit at x = 1, 2, 3 and so on, one per field in field order, matching the
            // positions of the bars.
            renderer.addXTextLabel(i++, alias);
            categorySeries.add(val);

            if (val > maxValue) {
              maxValue = val;
            }

            if (val < minValue) {
              minValue = val;
            }
          }

          // Create a bar series
          dataSet.addSeries(categorySeries.toXYSeries());
        }

        // The category axis runs from 0.5 to fieldCount + 0.5, which leaves half a slot on each
        // side. Three fields give 0.5 to 3.5.
        renderer.setXAxisMin(0.5);

        renderer.setYAxisMin(minValue);
        renderer.setYAxisMax(maxValue);

        renderer.setXAxisMax(fieldCount + .5);
        // Zero numeric X labels hide the numbers, so only the text labels added above appear.
        renderer.setXLabels(0);
        // The value axis asks for as many labels as there are fields. Three fields ask for 3.
        renderer.setYLabels(fieldCount);
      }

      @Override
      public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
        return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
      }

      @Override
      public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT type) {

        renderer.setLabelsTextSize((float) style.getMediaChartValuesFontSize());
        renderer.setTypeface(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
        renderer.setAxesColor(style.getMediaChartValuesColor());
        renderer.setLabelsColor(style.getMediaChartValuesColor());

        // Adds one series renderer per field on each call, colored from the style's ramp.
        for (int i = 0; i < fieldCount; i++) {
          int[] colors = style.getColorRamp(i);
          SimpleSeriesRenderer r = new SimpleSeriesRenderer();
          r.setColor(colors[0]);
          r.setOutlineColor(colors[1]);
          renderer.addSeriesRenderer(r);
        }
      }
    }

    /**
     * Line chart that plots each configured field's value at x = 1..n as a single series of filled
     * red diamonds.
     */
    private class LineChartMedia extends LineChart implements ArcGISPopupStyle.IPopupStylable {

      private static final long serialVersionUID = 1L;
      XYMultipleSeriesRenderer renderer;

      LineChartMedia(ArcGISPopupStyle style) {
        super(new XYMultipleSeriesDataset(), new XYMultipleSeriesRenderer());

        PopupChartMediaValue value = (PopupChartMediaValue) mediaInfo.getValue();

        renderer = getRenderer();

        renderer.setShowLegend(false);
        renderer.setPointSize(5.0f);
        renderer.setMargins(getChartMargins());
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);

        // applyStyle here sets only fonts and colors. The series renderer is added below, and the
        // style does not change it.
        applyStyle(style, ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
        style.registerStylable(this);

        // One color and one point style describe the single series, and the loop adds exactly one
        // renderer.
        int[] colors = new int[] {Color.RED};
        PointStyle[] styles = new PointStyle[] {PointStyle.DIAMOND};
        int length = colors.length;
        for (int i = 0; i < length; i++) {
          XYSeriesRenderer r = new XYSeriesRenderer();
          r.setFillPoints(true);
          r.setColor(colors[i]);
          r.setPointStyle(styles[i]);
          renderer.addSeriesRenderer(r);
        }

        XYMultipleSeriesDataset dataSet = getDataset();

        XYSeries series = new XYSeries(mediaInfo.getTitle());

        String[] yNames = value.getFields();
        double[] xValues = new double[yNames.length];
        double[] yValues = new double[yNames.length];
        for (int i = 0; i < yNames.length; i++) {
          // Field i is plotted at x = i + 1, matching the text labels added below.
          xValues[i] = i + 1;

          Object field = popup.feature.getAttributeValue(yNames[i]);
          // Rounded to one decimal place, half up, like the bar chart. A null value plots as 0.
          yValues[i] = field == null ? 0 : new BigDecimal(field.toString()).setScale(1, RoundingMode.HALF_UP).doubleValue();
        }
        int seriesLength = xValues.length;
        // As in the bar chart, the value axis starts at 0 or at the lowest negative value.
        double minValue = 0;
        double maxValue = Double.MIN_VALUE;
        for (int k = 0; k < seriesLength; k++) {

          if (yValues[k] > maxValue) {
            maxValue = yValues[k];
          }

          if (yValues[k] < minValue) {
            minValue = yValues[k];
          }

          series.add(xValues[k], yValues[k]);
        }
        dataSet.addSeries(series);

        String[] axises = value.getFields();
        double i = 1;
        for (String axis : axises) {

          PopupFieldInfo alias = popup.popupInfo == null ? null : popup.popupInfo.getFieldInfo(axis);
          if (alias != null && alias.getLabel() != null) {
            axis = alias.getLabel();
          }

          // Uses the field's label when popupInfo gives one, and otherwise the raw field name.
          renderer.addXTextLabel(i++, axis);
        }

        renderer.setXAxisMin(0.5);
        // Two fields give an x range of 0.5 to 2.5, centering each point in its slot.
        renderer.setXAxisMax(seriesLength + 0.5);
        renderer.setYAxisMin(minValue);
        // One unit of headroom keeps the highest point off the top edge. Values 2 and 5 give a y
        // range of 0 to 6.
        renderer.setYAxisMax(maxValue + 1);
        renderer.setXLabels(0);
        // One more y label than there are points, so two fields ask for 3.
        renderer.setYLabels(seriesLength + 1);
      }

      @Override
      public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
        return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.MEDIA_VALUES);
      }

      @Override
      public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT type) {

        // Axis titles get the same size as the value labels.
        renderer.setLabelsTextSize((float) style.getMediaChartValuesFontSize());
        renderer.setAxisTitleTextSize((float) style.getMediaChartValuesFontSize());
        renderer.setTypeface(style.getMediaChartValuesFontType(), style.getMediaChartValuesFontStyle());
        renderer.setAxesColor(style.getMediaChartValuesColor());
        renderer.setLabelsColor(style.getMediaChartValuesColor());
      }
    }
  }
}
