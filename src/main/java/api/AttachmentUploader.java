/*
 * Uploads one file as a multipart/form-data POST to a conversation's message attachment endpoint
 * and reports the server's message id through a response listener. upload() hands the task from
 * createUploadTask() to AsyncRunner. The task calls postAttachment(), which sets the headers, has
 * writeMultipartBody() stream the part, and reads the JSON reply into an UploadResult. The random
 * boundary is made once in the constructor and read from the same field by the Content-Type header
 * and both delimiter lines, so all three agree. I/O errors and empty replies become an
 * UploadResult with success false, which upload() turns into onError.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.async.AsyncRunner;
import app.function.ResultConsumer;
import app.model.Account2;

import com.pocketrx.family_drug20160922095111.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentUploader {
    /**
     * Alphabet of 64 characters (letters, '-', '_' and digits) from which every boundary character
     * is drawn.
     */
    private static final char[] ALPHANUMERIC_CHARS;
    static {
        ALPHANUMERIC_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890".toCharArray();
    }

    private Context appContext;
    private Account2 session;
    private String conversationId;
    private JsonRequest.ResponseListener<String> callback;
    private File attachmentFile;
    private String boundary;

    public AttachmentUploader(Context context, Account2 session, File file,
                              String conversationId, JsonRequest.ResponseListener<String> callback) {
        // Keeps the application context rather than the caller's, so a pending upload does not
        // hold an Activity; it is only used here to read string resources and build the auth
        // header.
        this.appContext = context.getApplicationContext();
        this.session = session;
        this.conversationId = conversationId;
        this.attachmentFile = file;
        // Generated once per uploader, so the header and the body delimiters written later all
        // carry the same value.
        this.boundary = generateBoundary();
        this.callback = callback;
    }

    private String generateBoundary() {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        // nextInt(11) yields 0 to 10, so the boundary is 30 to 40 characters long; a draw of 7
        // gives 37 characters.
        int length = random.nextInt(11) + 30;
        int len = ALPHANUMERIC_CHARS.length;
        for (int i = 0; i < length; i++) {
            // Each position is picked independently from the 64-character alphabet.
            sb.append(ALPHANUMERIC_CHARS[random.nextInt(len)]);
        }
        return sb.toString();
    }

    private Callable<UploadResult> createUploadTask() {
        return new Callable<UploadResult>() {
            @Override
            public UploadResult call() throws JSONException {
                String response;
                try {
                    // Any exception from the network step ends as a failed result instead of
                    // escaping the task, including the IOException getInputStream throws for an
                    // error status.
                    response = postAttachment();
                } catch (Exception e) {
                    return new UploadResult();
                }
                // postAttachment returns null when context or session is missing; that and an
                // empty body both count as failure.
                if (TextUtils.isEmpty(response)) return new UploadResult();
                // Only the network step is inside the try, so a body that is not valid JSON throws
                // JSONException out of call() rather than producing a result.
                JSONObject rootNode = new JSONObject(response);
                boolean isSuccess = JsonUtils.getRequiredBoolean(rootNode, "success");
                // message_id is read with a null default, so a successful reply without one
                // reaches onSuccess with null.
                String messageId = JsonUtils.getStringOrDefault(rootNode, "message_id", null);
                return new UploadResult(isSuccess, messageId);
            }
        };
    }

    /**
     * Re-joins the reply line by line in the platform default charset, appending a newline after
     * every line. A reply of {"success":true} therefore comes back with a trailing newline, which
     * JSONObject skips as whitespace.
     */
    private String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            // Closing the reader also closes the wrapped stream, even when readLine throws.
            if (br != null) {
                br.close();
            }
        }
        return sb.toString();
    }

    /**
     * Part header naming the form field attachment and the file's own name in quotes, or
     * attachment_file when there is no file. It ends in CRLF so the Content-Type line follows
     * directly.
     */
    private String contentDispositionHeader() {
        return "Content-Disposition: form-data; name=attachment" +
                "; filename=\"" + (attachmentFile != null ? attachmentFile.getName() : "attachment_file") + "\"\r\n";
    }

    private String contentTypeHeader() {
        return "multipart/form-data; boundary=" + this.boundary;
    }

    /**
     * Sniffs the file's first bytes rather than its extension. Only the first two of the four
     * bytes read are compared. A file shorter than two bytes leaves zeros in the array and falls
     * through to the image/jpeg default, as does any unmatched signature. With no file, it returns
     * an empty string, leaving the part's Content-Type value blank.
     */
    private String detectMimeType() throws IOException {
        if (attachmentFile == null) return "";
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(attachmentFile));
        byte[] bytes = new byte[4];
        bis.read(bytes, 0, bytes.length);
        bis.close();
        // Widened to unsigned ints so they can equal the positive hex literals below.
        int byte0 = toUnsignedInt(bytes[0]);
        int byte1 = toUnsignedInt(bytes[1]);

        // Detect the type from the file's leading signature bytes
        if (byte0 == 0x89 && byte1 == 0x50) {
            return "image/png";
        } else if (byte0 == 0xff && byte1 == 0xd8) {
            return "image/jpeg";
        } else if (byte0 == 0x47 && byte1 == 0x49) {
            return "image/gif";
        } else if (byte0 == 0x25 && byte1 == 0x50) {
            return "application/pdf";
        }
        // Every other signature is sent as image/jpeg.
        return "image/jpeg";
    }

    /**
     * Delimiter that opens the single part: two dashes, the boundary, CRLF.
     */
    private String openBoundaryLine() {
        return "--" + this.boundary + "\r\n";
    }

    /**
     * The closing delimiter adds two trailing dashes, which marks that no more parts follow.
     */
    private String closeBoundaryLine() {
        return "--" + this.boundary + "--\r\n";
    }

    /**
     * Performs the blocking request and returns the raw reply body, or null when context or
     * session is missing. Its only caller is the task built by createUploadTask().
     */
    private String postAttachment() throws IOException {
        if (appContext == null || session == null) return null;
        // Produces <service url>/<api
        // version>/inbox/conversation/<conversationId>/message/attachment; appendPath encodes the
        // conversation id as a single path segment.
        String url = Uri.parse(appContext.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(appContext.getString(R.string.rx_api_version))
              .appendPath("inbox")
              .appendPath("conversation")
              .appendPath(conversationId)
              .appendPath("message")
              .appendPath("attachment")
              .build()
              .toString();
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream postResult = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The auth header is rebuilt from the session for each upload.
            String authHeader = RequestUtils.buildAuthHeader(appContext, session);

            // Configure connection
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", authHeader);
            conn.setRequestProperty("Accept", "application/json");
            // The boundary named here must match the delimiters writeMultipartBody writes; both
            // read this.boundary.
            conn.setRequestProperty("Content-Type", contentTypeHeader());

            // Write body
            conn.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the file is streamed without
            // first computing a Content-Length.
            conn.setChunkedStreamingMode(0);
            dos = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
            // Writes the whole part and closes the request body before the reply is read.
            writeMultipartBody(dos);
            // Reading the status completes the request; for an error status, getInputStream on the
            // next line throws IOException, which the task turns into a failed result.
            conn.getResponseCode();
            postResult = new BufferedInputStream(conn.getInputStream());
            return readStream(postResult);
        } finally {
            // Each resource is released even when a step above throws, with disconnect done after
            // both streams.
            if (dos != null) dos.close();
            if (postResult != null) postResult.close();
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Masking with 0xff maps signed bytes -128..127 onto 0..255; for example, byte -119 becomes
     * 137 (0x89).
     */
    private int toUnsignedInt(byte i) {
        return i & 0xff;
    }

    /**
     * Streams the file in 1 KB chunks so a large attachment is never held in memory whole. It
     * writes only nbytes because the last read usually fills the buffer partly. When there is no
     * file, no content bytes are written.
     */
    private void copyFile(OutputStream os) throws IOException {
        if (attachmentFile == null) return;
        InputStream is = new BufferedInputStream(new FileInputStream(attachmentFile));
        try {
            byte[] buffer = new byte[1024];
            int nbytes;
            while ((nbytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, nbytes);
            }
        } finally {
            // The file is closed even if a write to the connection fails.
            is.close();
        }
    }

    /**
     * detectMimeType reads the file before any byte is sent. The part is then laid out as opening
     * delimiter, headers, blank line, raw file, CRLF, closing delimiter. For a PNG named a.png
     * with boundary B, that is --B, the Content-Disposition line with filename "a.png",
     * Content-Type: image/png, an empty line, the bytes, then --B--.
     */
    private void writeMultipartBody(DataOutputStream dos) throws IOException {
        String mimeType = detectMimeType();
        String contentType = contentDispositionHeader() + "Content-Type: " + mimeType + "\r\n";
        dos.writeBytes(openBoundaryLine());
        dos.writeBytes(contentType);
        // The empty line separates the part headers from the file content.
        dos.writeBytes("\r\n");

        copyFile(dos); // Write the file contents to the payload

        // Ends the content so the closing delimiter starts on its own line.
        dos.writeBytes("\r\n");
        dos.writeBytes(closeBoundaryLine());

        // Pushes the buffered bytes to the connection before the stream is closed.
        dos.flush();
        dos.close();
    }

    // ======================================================================================
    // Public methods
    // ======================================================================================

    /**
     * Asynchronously posts an attachment to the server.
     */
    public void upload() {
        // Returns at once; the outcome reaches the listener through the consumer below.
        AsyncRunner.execute(createUploadTask(), new ResultConsumer<UploadResult>() {
            @Override
            public void accept(UploadResult result) {
                // A server reply with success false and every caught error end in the same onError
                // with a fixed message, so the listener cannot tell them apart.
                if (result.isSuccess()) {
                    callback.onSuccess(result.getMessageId());
                } else {
                    callback.onError(new com.android.volley.VolleyError("Unable to send attachment"));
                }
            }
        });
    }

    // ======================================================================================
    // Helper Classes
    // ======================================================================================

    private static class UploadResult {
        /**
         * The defaults describe a failed upload, which is why the no-argument constructor serves
         * as the failure value in createUploadTask.
         */
        private boolean success = false;
        private String messageId = null;
        public UploadResult() {}
        public UploadResult(boolean success, String messageId) {
            this.success = success;
            this.messageId = messageId;
        }
        public String getMessageId() {
            return messageId;
        }
        public boolean isSuccess() {
            return success;
        }
    }

}
