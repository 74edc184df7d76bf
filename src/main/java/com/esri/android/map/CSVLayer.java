/*
 * Reads a CSV file of latitude/longitude records and renders each record as a point graphic in a
 * feature layer. The constructor copies the configuration and can start asynchronous
 * initialization. initLayer then validates that configuration and turns the URL into a local file,
 * downloading http or https sources to a temp file, before calling the superclass. initialUpdate
 * submits parsing to the pool executor: parseCsv rebuilds quoted multi-line records, splits them
 * with splitRecord, converts the values against the layer's fields and hands batches to
 * RecordBatcher. RecordBatcher projects the points, grows the shared extent and adds the graphics.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.HttpRequestUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package-private feature layer that renders the records of a CSV file as point graphics.
 * 
 * */
class CSVLayer extends ArcGISFeatureLayer {

	/**
	 * Settings that initLayer requires to be non-blank; a tab delimiter is still accepted even
	 * though it trims to an empty string.
	 */
	public static class CSVConfig {
		// The url may point to the local file system, like 'file:/sdcard/out.csv',
		// or use the http or https scheme
		public String url = null;
		public String latitudeField = null;
		public String longitudeField = null;
		// comma and tab are valid strings for delimiter
		public String columnDelimiter = null;
	}

	/**
	 * A private copy of the caller's settings, so later edits to the passed object do not reach
	 * the layer.
	 */
	final CSVConfig config = new CSVConfig();
	/**
	 * True only for file-scheme URLs; parseCsv deletes the file only when this is false, meaning
	 * it is a downloaded temp file.
	 */
	boolean localSource = false;
	File localFile;
	/**
	 * Grows as addRecords projects points and as getFullExtent merges in the superclass extent; it
	 * is never reset.
	 */
	private final Envelope extent = new Envelope();

	public CSVLayer(String layerDefinition, CSVConfig aConfig, boolean initLayer) {
		super(layerDefinition, null, null, null, false);

		// The fields are copied before initializeAsync because initLayer reads them from config.
		if (aConfig != null){
			config.url = aConfig.url;
			config.latitudeField =  aConfig.latitudeField;
			config.longitudeField =  aConfig.longitudeField;
			config.columnDelimiter =  aConfig.columnDelimiter;

			if (initLayer)
				((Layer) this).initializeAsync();
		} else {
			Log.e("ArcGIS",
					"Failed to initialize the ArcGISFeatureLayer. CSVConfig instance is null");
			// With no config, initialization is not started and the layer gets the same status
			// code as initLayer's generic failure path.
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
		}
	}

	@Override
	public Envelope getFullExtent() {
		Envelope ext = super.getFullExtent();
		// The superclass extent is merged only when it is not already contained, and the shared
		// envelope itself is returned, so callers see later growth from parsing.
		if (ext != null && !extent.contains(ext))
			extent.merge(ext);

		return extent;
	}

	@Override
	protected void initLayer() {
		try {
			// The tab exemption is needed because "\t".trim() is "", which the blank check would
			// otherwise reject.
			if (config.url == null || config.url.trim().equals("")
					|| config.latitudeField == null
					|| config.latitudeField.trim().equals("")
					|| config.longitudeField == null
					|| config.longitudeField.trim().equals("")
					|| config.columnDelimiter == null
					|| (!config.columnDelimiter.equals("\t") && config.columnDelimiter
							.trim().equals(""))) {
				Log.w("ArcGIS",
						"Some property in CSVConfig object is missing! The CSV records will not be rendered!");
				throw new IllegalArgumentException(
						"CSV Configuration parameter is mssing.");
			}

			URI csvUri = new URI(config.url);
			String scheme = csvUri.getScheme();
			this.setDefaultSpatialReference(SpatialReference
					.create(SpatialReference.WKID_WGS84));
			// A URI without a scheme, such as "data.csv", gives a null scheme, so equals throws
			// and the generic catch below sets the failure status.
			if (scheme.equals("file")) {
				localFile = new File(csvUri);
				localSource = true;
			} else if (scheme.equals("http") || scheme.equals("https")) {
				downloadToTempFile(config.url);
				localSource = false;
			} else
				throw new UnsupportedOperationException("The CSV file scheme "
						+ scheme + " is not supported!");

		} catch (InterruptedException ex) {
			// update cancelled, nothing to do
			Log.i("ArcGIS", "The operation is cancelled.");
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to initialize the CSV Layer.", e);
			// A security exception carries its own status code; every other failure maps to the
			// generic one.
			if (e instanceof EsriSecurityException)
				changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e)
						.getCode()));
			else
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
		}

		// Runs after success, cancellation or failure alike.
		super.initLayer();
	}

	@Override
	protected void initialUpdate() {
		super.initialUpdate();

		// Parsing runs off the calling thread, and graphics appear in chunks of up to 1000
		// records; !localSource makes parseCsv delete a downloaded file afterwards.
		getPoolExecutor().submit(new Runnable() {

			@Override
			public void run() {
				try {
					parseCsv(localFile, getFields(), config.latitudeField,
							config.longitudeField, config.columnDelimiter,
							new RecordBatcher(1000), !localSource);
				} catch (Exception e) {
					Log.w("ArcGIS", "Failed to parse the CSV file.", e);
				}
			}
		});
	}

	/**
	 * Streams the GET response in 4096-byte chunks into a new temp file and stores it in
	 * localFile; a null URL leaves localFile untouched. Each stream is closed on its own, so a
	 * failed close does not skip the other.
	 */
	private void downloadToTempFile(String urlString) throws Exception {
		if (urlString != null) {
			InputStream is = null;
			FileOutputStream outputStream = null;
			try {
				localFile = File.createTempFile("csv", null);
				outputStream = new FileOutputStream(localFile);

				is = HttpRequestUtils.executeGet(urlString, new ArrayList(), null).getEntity().getContent();

				int len = -1;
				byte[] bytes = new byte[4096];

				while ((len = is.read(bytes)) >= 0)
					outputStream.write(bytes, 0, len);

				outputStream.flush();

			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						Log.w("ArcGIS", "Failed to close input stream", e);
					}

				if (outputStream != null)
					try {
						outputStream.close();
					} catch (IOException e) {
						Log.w("ArcGIS", "Failed to close output stream", e);
					}
			}
		}
	}

	private class RecordBatcher {

		int batchSize = -1;

		RecordBatcher(int size) {
			batchSize = size;
		}

		int getBatchSize() {
			return batchSize;
		}

		/**
		 * points and records are parallel lists, where index i pairs a location with its
		 * attributes. Points that project to an empty geometry are logged and dropped, but their
		 * result has already been merged into the extent.
		 */
		void addRecords(List<Point> points, List<Map<String, Object>> records) {

			if (!points.isEmpty()) {
				SpatialReference sr = getSpatialReference();
				List<Graphic> recordGraphics = new ArrayList<Graphic>();
				for (int i = 0; i < points.size(); i++) {
					Point wgs84 = points.get(i);
					Point wmPoint = GeometryEngine.project(
							wgs84.getX(), wgs84.getY(), sr);
					extent.merge(wmPoint);

					if (wmPoint.isEmpty()){
						// the point can not be projected into the map SR
						Log.i("ArcGIS", "The location of the CSV record can not be projected into map's SR.");
					} else
						recordGraphics.add(new Graphic(wmPoint, null, records
								.get(i)));
				}

				addGraphics(recordGraphics.toArray(new Graphic[] {}));
			}
		}
	}

	void parseCsv(File csvFile, Field[] fields, String latitudeFieldName,
			String longitudeFieldName, String delimiter,
			RecordBatcher recordBatcher, boolean delLocal) {

		// Tab is kept as is because trimming would erase it.
		if (!delimiter.equals("\t"))
			delimiter = delimiter.trim();

		// Regular expression to split the record row by the delimiter
		String exp = "(?:\\s*\")(.*?)(?:\"" + delimiter + ")|(?:\\s*\")(.*?)(?:\"$)|(?<="
				+ delimiter + "|^)(?:\\s*)([^" + delimiter + "]*)(?:"
				+ delimiter + "|$)";

		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		List<Point> points = new ArrayList<Point>();

		String[] headers = null;
		int headerCount = -1;
		boolean isHeader = true;

		BufferedReader reader = null;
		String line;
		StringBuilder record = new StringBuilder();
		int quoteCount = 0;
		int batchSize = -1;
		if (recordBatcher != null && recordBatcher.getBatchSize() > 0)
			batchSize = recordBatcher.getBatchSize();

		try {
			InputStream fis = new FileInputStream(csvFile);
			int index;

			Pattern ptn = Pattern.compile(exp);

			reader = new BufferedReader(new InputStreamReader(fis), 8192);

			// An odd running quote count means a quoted field is still open, so the next line is
			// appended without its newline. For example, 1,"first followed by second",2 becomes
			// 1,"firstsecond",2.
			while ((line = reader.readLine()) != null) {
				record = record.append(line);
				index = 0;

				while ((index = line.indexOf('"', index)) >= 0) {
					quoteCount++;
					index++;
				}

				// it is possible that the record is across more than one line. Just ignore the new line and concatenate it
				// until the double quotes are closed in pairs
				if (quoteCount % 2 != 1) {
					String str = record.toString();
					record = new StringBuilder();
					quoteCount = 0;

					if (str == null) {
						continue;
					} else {
						if (str.trim().equals(""))
							continue;

						// The first non-blank record becomes the header, and its length is the
						// field count every later record must match.
						if (isHeader) {
							isHeader = false;
							headers = splitRecord(str, ptn);
							headerCount = headers.length;
							continue;
						}

						if (headers == null || headerCount <= 0)
							continue;

						String[] fieldValues = splitRecord(str, ptn);
						if (fieldValues.length != headerCount) {
							Log.w("ArcGIS",
									"The record in CSV file has incorrect number of fields");
							continue;
						}

						Map<String, Object> attributes = new HashMap<String, Object>();

						double lat = Double.NaN;
						double lon = Double.NaN;
						for (int i = 0; i < headerCount; i++) {
							String headerName = headers[i];
							try {
								// Null conversions are left out of the attributes; a
								// NumberFormatException skips only that one field.
								Object csvValue = GraphicsUtil.convertStringFieldValue(fieldValues[i], headerName, fields);

								if (csvValue == null)
									continue;
								
								// If a coordinate value is not a Double, break stops reading the
								// record's remaining fields and that coordinate keeps its NaN from
								// this column.
								try {
									// Assign latitude
									if (headerName.equals(latitudeFieldName))
										lat = (Double) csvValue;

									// Assign longitude
									else if (headerName.equals(longitudeFieldName))
										lon = (Double) csvValue;
								} catch (ClassCastException cce) {
									Log.w("ArcGIS",
											"Failed to parse latiude/longitude of one CSV record",
											cce);
									break;
								}

								attributes.put(headerName, csvValue);
							} catch (NumberFormatException nfe) {
								Log.w("ArcGIS",
										"Failed to parse the property of one CSV record",
										nfe);
							}
						} // end of for loop

						// Only records with both coordinates are kept; x is longitude. A full
						// batch is flushed and fresh lists are started.
						if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
							points.add(new Point(lon, lat));
							records.add(attributes);

							if (recordBatcher != null && batchSize > 0
									&& records.size() == batchSize) {
								recordBatcher.addRecords(points, records);
								points = new ArrayList<Point>();
								records = new ArrayList<Map<String, Object>>();
							}

						}// end of lat/lon null check
					} // end of regular row processing
				}// record end of line check
			}
		} catch (Exception e1) {
			Log.e("ArcGIS", "Failed to parse the CSV file", e1);
		} finally {
			if (reader != null) {
				try {
					reader.close();
					// The file is deleted only after a successful close and only when delLocal is
					// set.
					if (delLocal)
						csvFile.delete();
				} catch (IOException e) {
					Log.w("ArcGIS", "Failed to close the input stream!");
				}
			}
		}

		// Flushes the last partial batch, which may be empty, even after a parse error, so records
		// read before the error are still rendered.
		if (recordBatcher != null)
			recordBatcher.addRecords(points, records);
	}

	private String[] splitRecord(String record, Pattern ptn) {
		Matcher mchr = ptn.matcher(record);
		List<String> fieldList = new ArrayList<String>();
		String fieldStr;

		while (mchr.find()) {
			// Groups are checked in the order 1, 3, 2, and the first one that is set supplies the
			// field.
			if (mchr.group(1) != null)
				fieldStr = mchr.group(1);
			else if (mchr.group(3) != null)
				fieldStr = mchr.group(3);
			else
				fieldStr = mchr.group(2);

			// Escaped (doubled) double quotes are reduced to a single one
			if (fieldStr.contains("\"\""))
				fieldStr = fieldStr.replace("\"\"", "\"");

			fieldList.add(fieldStr);
		}

		return fieldList.toArray(new String[1]);
	}

}
