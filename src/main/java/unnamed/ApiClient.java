/*
 * Turns Request objects into encrypted binary POST bodies for the game server and feeds the
 * replies back to a SyncManager. sendRequest fills the request's params from settings and extra
 * pairs. encodePacket wraps the serializeParams output in a fixed header and encrypts it with
 * TeaEncryptor, and the resulting HttpRequest goes onto an HttpCommunicator queue with this object
 * as its listener. The queue later calls onSuccess, which parses the UTF-8 body into one Hashtable
 * per record and hands the array to the SyncManager, or onError, which shows the error text. URLs
 * starting with http skip all of this and go to MIDlet.platformRequest.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

public final class ApiClient implements RequestListener {
   
    private SyncManager handler;
    private MobileClient context;
    /**
     * Created in the constructor with the same context; start, pause and stop only forward to it.
     */
    private HttpCommunicator queue;

    public ApiClient(MobileClient context, SyncManager handler) {
        this.handler = handler;
        this.context = context;
        this.queue = new HttpCommunicator(context);
    }

    public final void start() {
        queue.start();
    }

    public final void pause() {
        queue.stop();
    }

    public final void stop() {
        queue.cancel();
    }

    // Main send method: builds URL/body and enqueues HttpRequest in the comm queue
    public final void sendRequest(Request request, StringPair[] extraParams) {
        // The main screen records the request before any routing, so it is set for browser URLs as
        // well.
        context.getMainScreen().request = request;
        // When the SyncManager's state is 1, the queue is stopped before handler.start() runs; in
        // any other state the queue is left as it is.
        if (handler.state == 1) {
            queue.stop();
        }
        handler.start();
        // Paths that are not http URLs are sent to the game server
        if (request.url.equals("") || !request.url.startsWith("http")) {
            MobileClient app = this.context;
            // Ensure request has params hashtable
            if (request.params == null) {
                request.params = new Hashtable();
            }
            // Substitute values for any param keys defined in request
            if (request.paramKeys != null) {
                for (int i = 0; i < request.paramKeys.length; i++) {
                    // Each listed key takes its value from SyncManager.getString over the app
                    // settings, replacing any value the request already carried under that key.
                    request.params.put(request.paramKeys[i], SyncManager.getString(app.settings, request.paramKeys[i]));
                }
            }
            // Merge any extra params provided
            if (extraParams != null) {
                for (int i = 0; i < extraParams.length; i++) {
                    // Extra pairs are put after the settings values, so an extra pair with the
                    // same name wins.
                    request.params.put(extraParams[i].getName(), extraParams[i].getValue());
                }
            }
            byte[] body = null;
            try {
                // encodePacket returns null when serialization fails, and a null body makes the
                // request a GET below.
                body = encodePacket(request);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Build URL: use "main" as fallback path if none specified
            String path = request.url;
            // Empty or blank paths become main; any other non-http path is appended to the base
            // URL unchanged.
            if (path == null || path.trim().length() == 0) {
                path = "main";
            }
            String url;
            // A sentinel of 888888 selects HttpRequest.gameBaseUrl; any other value selects
            // HttpRequest.gameUrl.
            if (this.context.sentinel == 888888) {
                url = new StringBuffer().append(HttpRequest.gameBaseUrl).append(path).toString();
            } else {
                url = new StringBuffer().append(HttpRequest.gameUrl).append(path).toString();
            }
            // This client is the listener, so the communicator reports back through onSuccess or
            // onError.
            HttpRequest httpRequest = new HttpRequest(url, body, this);
            if (body == null) {
                httpRequest.setMethod("GET");
            } else {
                httpRequest.setMethod("POST");
            }
            queue.enqueue(httpRequest);
        } else {
            // URL is an external http request; open it in the platform browser
            try {
                // A ConnectionNotFoundException is only printed; the caller gets no error back.
                context.midlet.platformRequest(request.url);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // Callback from HttpCommunicator on success: parse response and pass to SyncManager
    @Override
    public final void onSuccess(HttpRequest httpRequest) {
        byte[] data = httpRequest.getBody();
        // A null body skips both handler calls.
        if (data != null) {
            Hashtable[] records = parseResponse(data);
            // processResponse runs before storeResponses on the same array; parseResponse can
            // return null, and that null is passed on as is.
            handler.processResponse(records);
            handler.storeResponses(records);
        }
    }

    // Callback from HttpCommunicator on error
    @Override
    public final void onError(HttpRequest httpRequest) {
        handler.showMessage(httpRequest.getErrorMessage());
    }

    // Parses the UTF-8 response text into an array of Hashtable records
    private static Hashtable[] parseResponse(byte[] data) {
        String text = null;
        RecordParser parser = null;
        Hashtable[] records = null;
        try {
            text = new String(data, "UTF-8");
            parser = new RecordParser();
            parser.parse(text);
            // The array exists before any record is copied, so an exception after this point
            // returns a partly filled array with null slots; an exception before it returns null.
            records = new Hashtable[parser.getRecordCount()];
            for (int i = 0; i < records.length; i++) {
                records[i] = new Hashtable(10);
                Record record = parser.getRecord(i);
                // The record type is stored under the key type; a field also named type is put
                // later and replaces it.
                records[i].put("type", record.type);
                for (int j = 0; j < record.fields.size(); j++) {
                    StringPair field = record.fields.size() == 0 ? null : (StringPair) record.fields.elementAt(j);
                    records[i].put(field.getName(), field.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    // Writes a 4-byte big-endian integer into the given byte array at offset
    private static void writeInt(byte[] buf, int off, long value) {
        // Only the low 32 bits of value are written, high byte first. Example: 300 gives 00 00 01
        // 2C.
        buf[off]     = (byte)((value >> 24) & 0xFF);
        buf[off + 1] = (byte)((value >> 16) & 0xFF);
        buf[off + 2] = (byte)((value >> 8)  & 0xFF);
        buf[off + 3] = (byte)( value        & 0xFF);
    }

    // Reads a big-endian 2-byte short from the given byte array at offset
    public static short readShort(byte[] buf, int off) {
        // The shift sign-extends the high byte, but the cast keeps only 16 bits. Example: bytes 01
        // 02 give 258, and FF FE give -2.
        return (short)((buf[off] << 8) | (buf[off + 1] & 0xFF));
    }

    // Writes a big-endian 2-byte short into the given byte array at offset
    private static void writeShort(byte[] buf, int off, short value) {
        // Each cast keeps the low 8 bits, so a negative short is written in two's complement.
        buf[off]     = (byte)( value >> 8 );
        buf[off + 1] = (byte)( value );
    }

    // Serializes a Hashtable of string key/value params into a compact binary format
    public static byte[] serializeParams(Hashtable params) {
        // Returns null for a null table, or when any step throws, for example on a key or value
        // that is not a String.
        byte[] result = null;
        if (params != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = params.size();
            try {
                // Entries follow the Hashtable's enumeration order, which the table does not
                // define.
                Enumeration keys = params.keys();
                byte[] header = new byte[2];
                writeShort(header, 0, (short) count);
                out.write(header);
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    byte[] keyBytes = key.getBytes("UTF-8");
                    // Each entry is a one-byte key length, the UTF-8 key, a two-byte value length
                    // and the UTF-8 value. Example: {id=7} gives 00 01, then 02 69 64, then 00 01
                    // 37, eight bytes in all.
                    int entrySize = 1 + keyBytes.length;
                    byte[] value = ((String) params.get(key)).getBytes("UTF-8");
                    entrySize += 2 + value.length;
                    byte[] entry = new byte[entrySize];
                    // The key length goes into one byte and the value length into a short, so the
                    // format holds keys of at most 255 bytes and values of at most 32767.
                    entry[0] = (byte) keyBytes.length;
                    System.arraycopy(keyBytes, 0, entry, 1, keyBytes.length);
                    int pos = keyBytes.length + 1;
                    writeShort(entry, pos, (short) value.length);
                    pos += 2;
                    System.arraycopy(value, 0, entry, pos, value.length);
                    out.write(entry);
                }
                result = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Builds the wire packet: encrypted envelope containing server name, UUID and serialized params
    private byte[] encodePacket(Request request) throws UnsupportedEncodingException {
        byte[] result = null;
        // sendRequest always sets params, so paramBytes is null only when serialization failed;
        // the whole method then returns null.
        byte[] paramBytes = serializeParams(request.params);
        if (paramBytes != null) {
            // Encode server name to UTF-8 bytes (capped at 32 bytes)
            String serverName = context.serverName;
            byte[] serverBytes = new byte[0];
            if (serverName != null) {
                int length = serverName.length();
                // Four bytes per char covers the longest sequence written below; pos ends as the
                // real UTF-8 length.
                byte[] utf8Buf = new byte[length * 4];
                int pos = 0;
                for (int i = 0; i < length; i++) {
                    char c = serverName.charAt(i);
                    // Chars below 128 take one byte, chars below 2048 take two, and the rest take
                    // three. Example: é (233) becomes C3 A9.
                    if (c < 128) {
                        utf8Buf[pos++] = (byte) c;
                    } else if (c < 2048) {
                        utf8Buf[pos++] = (byte)((c >> 6 & 31) | 192);
                        utf8Buf[pos++] = (byte)((c & 63) | 128);
                    } else if (c < 65536) {
                        utf8Buf[pos++] = (byte)((c >> 12 & 15) | 224);
                        utf8Buf[pos++] = (byte)((c >> 6 & 63) | 128);
                        utf8Buf[pos++] = (byte)((c & 63) | 128);
                    } else if (c < 2097152) {
                        utf8Buf[pos++] = (byte)((c >> 18 & 7) | 240);
                        utf8Buf[pos++] = (byte)((c >> 12 & 63) | 128);
                        utf8Buf[pos++] = (byte)((c >> 6 & 63) | 128);
                        utf8Buf[pos++] = (byte)((c & 63) | 128);
                    }
                }
                serverBytes = new byte[pos];
                for (int i = 0; i < pos; i++) {
                    serverBytes[i] = utf8Buf[i];
                }
            }
            int serverLen = serverBytes.length;
            // Only the first 32 bytes of the name are copied into the packet; a 40-byte name keeps
            // bytes 0 to 31.
            if (serverLen > 32) {
                serverLen = 32;
            }
            String uuid = "";
            // Without a stored _uuid, the packet carries an empty UUID with length 0.
            if (context.settings.containsKey("_uuid")) {
                uuid = (String) context.settings.get("_uuid");
            }
            byte[] uuidBytes = new byte[0];
            try {
                uuidBytes = uuid.getBytes("UTF-8");
            } catch (Exception e) {
                try {
                    uuidBytes = uuid.getBytes("UTF-8");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                e.printStackTrace();
            }
            // The 25 covers the leading byte, the four-byte total, the header fields of 2 + 4 + 4
            // + 4 + 4 bytes and the two-byte name length. Example: no server name, no UUID and
            // empty params (two bytes) give 0 + 25 + 2 + 0 + 4 + 2 + 2 + 1 = 36.
            int totalSize = serverLen + 25 + 2 + uuidBytes.length + 4 + 2 + paramBytes.length + 1;
            short command = request.command;
            byte[] packet = new byte[totalSize];
            int offset = 0;
            // The packet is framed by this leading byte 2 and the byte 3 written after the params.
            packet[offset++] = 2;
            // Total length
            writeInt(packet, offset, totalSize);
            offset += 4;
            // Fixed header fields
            writeShort(packet, offset, (short) 100);
            offset += 2;
            writeInt(packet, offset, 4);
            offset += 4;
            // This is the same sentinel that chose the base URL in sendRequest.
            writeInt(packet, offset, context.sentinel);
            offset += 4;
            writeInt(packet, offset, context.marginBottom);
            offset += 4;
            writeInt(packet, offset, context.marginRight);
            offset += 4;
            // Server name length + data
            writeShort(packet, offset, (short) serverLen);
            offset += 2;
            System.arraycopy(serverBytes, 0, packet, offset, serverLen);
            offset += serverLen;
            writeShort(packet, offset, (short) uuidBytes.length);
            offset += 2;
            System.arraycopy(uuidBytes, 0, packet, offset, uuidBytes.length);
            offset += uuidBytes.length;
            // Four zero bytes sit between the UUID and the command.
            writeInt(packet, offset, 0);
            offset += 4;
            writeShort(packet, offset, command);
            offset += 2;
            System.arraycopy(paramBytes, 0, packet, offset, paramBytes.length);
            offset += paramBytes.length;
            packet[offset++] = 3;
            // Encryption happens only when the bytes written match the computed size; otherwise
            // null is returned and sendRequest sends a GET with no body.
            if (totalSize == offset) {
                TeaEncryptor cipher = new TeaEncryptor();
                result = cipher.encrypt(packet, "PLACEHOLDER_KEY!".getBytes());
            }
        }
        return result;
    }
}
