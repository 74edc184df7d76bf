/*
 * Uploads a file in three steps: register the item name, post the file in numbered parts, then
 * commit with the part list and an MD5 checksum. Each reply is parsed into an ItemUploadResult,
 * and each step runs only after the previous one reports success. The item id from registration
 * forms the uploadPart and commit URLs, and the registration params map is reused for the commit.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.MultipartUploadEntity;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class ItemUploadTask extends ServiceTask<ItemUploadResult> {
  private static final long serialVersionUID = 1L;
  /**
   * Part size of 2,097,152 bytes (10 MiB divided by 5).
   */
  private final static int CHUNK_SIZE = 10 * 1024 * 1024 / 5;

  public ItemUploadTask(ItemUploadParams input, String url, UserCredentials credentials) {
    super(input, url, credentials);
  }

  public ItemUploadTask(ItemUploadParams input, String url, UserCredentials credentials,
      TaskListener<ItemUploadResult> outSr) {
    super(input, url, credentials, outSr);
  }

  @Override
  public ItemUploadResult execute() throws Exception {
    return upload();
  }

  public ItemUploadResult upload() throws Exception {
    ItemUploadParams inputs = (ItemUploadParams) this.getActionInput();
    File fileToUpload = inputs.getFile();
    // A missing file returns a fresh result whose success flag is false, without contacting the
    // service.
    if (!fileToUpload.exists()) {
      return new ItemUploadResult();
    }

    RequestContext requestContext = this.getServiceCredentials();
    return uploadFile(fileToUpload, inputs.getName(), requestContext);
  }

  private ItemUploadResult uploadFile(File fileToUpload, String name, RequestContext requestContext)
      throws Exception {
    JsonParser jparser = null;

    Map<String, String> params = new HashMap<>();
    String itemName = fileToUpload.getName();
    params.put("itemName", itemName);

    ItemUploadResult uploadResult;
    try {
      jparser = RestRequestHandler.postJson(serviceURL + "/uploads/register?f=json", params, false, requestContext);
      uploadResult = ItemUploadResult.parse(jparser);
  } finally {
      if (jparser != null)
        jparser.close();
    }
    if (uploadResult.isSuccess()) {
      String itemId = uploadResult.getItemId();

      Map<String, String> partParams = new HashMap<>();
      FileInputStream fis = null;
      MessageDigest md;
      String partsString = "";
      try {
        fis = new FileInputStream(fileToUpload);
        md = MessageDigest.getInstance("MD5");
        DigestInputStream dis = new DigestInputStream(fis, md);
        byte[] cBuffer = new byte[CHUNK_SIZE];
        int nread = 0;
        int iPart = 0;
        boolean fContinue = true;
        // Reads come from dis, so every byte passes through the digest stream.
        while ((iPart = dis.read(cBuffer)) > -1) {
          // Construct the list of parts as we go
          nread++;
          // Part names append the 1-based part number, e.g. report.zip_2 for the second part.
          String sPartFileName = itemName + '_' + nread;

          // partsString grows as "1", "1,2", "1,2,3"; with full reads, a 5 MiB file gives three
          // parts, the last holding 1 MiB.
          if (!partsString.isEmpty())
            partsString += ',';
          partsString += nread;

          // Wraps only the iPart bytes just read, so a short final read does not resend stale
          // bytes left in the buffer from the previous part.
          ByteArrayInputStream is = new ByteArrayInputStream(cBuffer, 0, iPart);

          partParams.put("partId", Integer.toString(nread));
          MultipartUploadEntity multipartEntity = new MultipartUploadEntity(is, sPartFileName,
              "file", name, partParams);

          jparser = RestRequestHandler.postMultipart(serviceURL + "/uploads/" + itemId + "/uploadPart", multipartEntity, 1, requestContext);
          uploadResult = ItemUploadResult.parse(jparser);
          jparser.close();
          fContinue = uploadResult.isSuccess();
          // A failed part stops the loop, and that unsuccessful result is what the method returns,
          // since the commit is then skipped.
          if (!fContinue)
            break;
        }
      } finally {
        if (fis != null)
          fis.close();
        if (jparser != null)
          jparser.close();
        jparser = null;
      }
      if (uploadResult.isSuccess()) {
        // Upload complete, now commit the item.
        try {
          // The register parameters become commit parameters: itemName is dropped, and parts and
          // checksum are added.
          params.remove("itemName");
          params.put("parts", partsString);
          byte[] dg = md.digest();
          // BigInteger with signum 1 reads the MD5 bytes of everything read through dis as
          // positive, and %032x keeps leading zeros, giving exactly 32 hex digits.
          String s = String.format("%032x", new BigInteger(1, dg));
          params.put("checksum", s);
          jparser = RestRequestHandler.postJson(serviceURL + "/uploads/" + itemId + "/commit", params, false, requestContext);
          uploadResult = ItemUploadResult.parse(jparser);
        } finally {
          if (jparser != null)
            jparser.close();
        }
      }
    }
    return uploadResult;
  }
}
