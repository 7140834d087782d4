/*
 * Sends server requests through an ApiClient and turns each reply into screen widgets, stored
 * settings, parsed records and listener callbacks. A reply is an array of Hashtables, and each
 * entry's "type" names a widget tag. request, submitScore and send fill in a Request's URL and
 * session parameters and set answerId. showMessage reports a failed request, storeResponses
 * empties the record list, and processResponse walks a reply's entries in order. Records gathered
 * from tag 11 entries feed updateRecordList when a tag 7 result arrives, which derives the current
 * user and the recent rank list. Separately, start and tick animate a 0 to 100 progress value with
 * a timeout.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SyncManager {

    /**
     * The client whose settings table supplies session values and receives every name/value pair
     * from a tag 3 entry; it also gives access to the worker and the main screen.
     */
    private MobileClient game;
    private ApiClient connection;
    /**
     * Records parsed from tag 11 entries, in arrival order; storeResponses empties it and
     * updateRecordList reads it.
     */
    private Vector records;
    /**
     * At most 50 RankRecords with distinct uids, rebuilt from records when a result with id 9
     * arrives.
     */
    private Vector recentRecords;
    /**
     * The last entry of records when that entry is a ResultInfo, taken after a result with id 8 or
     * 10; otherwise null, and clear() resets it.
     */
    private ResultInfo currentUser;
    
    /**
     * Set by showMessage and storeResponses; tick reads it to switch from the slow creep to the
     * fast fill of progress.
     */
    public boolean responded;
    /**
     * 1 while tick animates progress; start sets it, and tick sets 0 once progress reaches 100 or
     * the wait times out.
     */
    public int state;
    public int progress;
    
    /**
     * Called for every tag 7 result and every showMessage without a null check, so it must be
     * assigned before either runs.
     */
    GameListener listener;
    
    /**
     * Counts slow ticks so that progress creeps by one only on every eighth tick.
     */
    private int tickCount;
    /**
     * Counts ticks without a response; above 300 the request is treated as timed out.
     */
    private int timeoutCounter;
    // The id of the return record that answers the request in flight (3 an upload, 8 a user's
    // record, -1 a page); a failed request reaches the listener under it with code -1.
    private int answerId;

    /**
     * The ApiClient receives this manager as its second argument; no connection runs until
     * startConnection is called.
     */
    public SyncManager(MobileClient client) {
        this.game = client;
        this.records = new Vector();
        this.recentRecords = new Vector();
        this.connection = new ApiClient(client, this);
    }

    /**
     * Example: "12" gives 12, and a missing key or "" gives defaultValue. A non-numeric value
     * throws NumberFormatException, and a non-String value throws ClassCastException.
     */
    public static int getInt(Hashtable params, String key, int defaultValue) {
        final String value = (String) params.get(key);
        return value != null && value.length() != 0 ? Integer.parseInt(value)
                : defaultValue;
    }

    /**
     * Missing keys read as "", so callers can test the length instead of testing for null.
     */
    public static String getString(Hashtable params, String key) {
        String value = (String) params.get(key);
        return value != null ? value : "";
    }

    /**
     * Called with the id of a tag 7 result, after processResponse has appended that reply's
     * earlier tag 11 records; only ids 8, 9 and 10 change state.
     */
    private void updateRecordList(int requestType, Response response) {

        switch(requestType){
            case 10:
            case 8:
                // Cleared first, so a list that does not end in a ResultInfo leaves no stale user
                // behind.
                currentUser = null;
                if (records.size() > 0) {
                    final Object last = records.elementAt(records.size() - 1);
                    if (last instanceof ResultInfo) {
                        currentUser = (ResultInfo) last;
                    }
                }
                break;

            case 9:
                // Rebuilds the list in record order and keeps the first record for each uid. Once
                // 50 are held, the oldest is dropped before each addition. Example: 60 distinct
                // uids leave the 11th through the 60th.
                recentRecords.removeAllElements();
                for (int i = 0; records != null && i < records.size(); ++i) {
                    if (records.elementAt(i) instanceof RankRecord) {
                        RankRecord rec = (RankRecord) records.elementAt(i);
                        int j = 0;
                        for (; j < recentRecords.size(); ++j) {
                            RankRecord old = (RankRecord) recentRecords.elementAt(j);
                            if (rec.uid.equals(old.uid)) {
                                break;
                            }
                        }
                        // j reaching the end means no kept record has this uid.
                        if (j == recentRecords.size()) {
                            if (recentRecords.size() == 50) {
                                recentRecords.removeElementAt(0);
                            }
                            recentRecords.addElement(rec);
                        }
                    }
                }
                break;

            case 7:
                if (records.size() > 0
                        && records.elementAt(records.size() - 1) instanceof FriendRecord) {
                }
                break;
        }
    }

    /**
     * Copies _uid, _sid and _a8 from settings into the request and substitutes "" for any that is
     * missing. Hashtable.put rejects null values, and this way the three keys are always present.
     */
    private void addSessionParams(final Request req) {

        final String uid = (String) game.settings.get("_uid");
        final String sid = (String) game.settings.get("_sid");
        final String a8 = (String) game.settings.get("_a8");
        if (uid == null) {
            req.params.put("_uid", "");
        } else {
            req.params.put("_uid", uid);
        }

        if (sid == null) {
            req.params.put("_sid", "");
        } else {
            req.params.put("_sid", sid);
        }


        if (a8 == null) {
            req.params.put("_a8", "");
        } else {
            req.params.put("_a8", a8);
        }
    }

    /**
     * Maps a request type to a URL relative to the service base; an unknown type leaves req.url
     * untouched.
     */
    private static void setRequestUrl(final Request req, final int requestType) {

        switch (requestType) {

            case 1:
                req.url = "invoke/pay.m?_type=1";
                return;

            case 2:
                req.url = "invoke/pay.m?_type=2";
                return;

            case 10:
                req.url = "index.m";
                return;

            case 12:
                req.url = "scoreTop.m";
                return;

            case 16:
                req.url = "profile.m";
                return;

            case 17:
                req.url = "loginInput.m";
                return;

            case 18:
                req.url = "verify.m";
                return;

            case 20:
                req.url = "onlineList.m";
                return;

            case 100:
                req.url = "help.m";
                return;
            case 101:
                req.url = "login.m";
                return;
            case 102:
                req.url = "logout.m";
                return;

            case 1506:
            case 1505:
            case 1504:
            case 1507:
            case 1508:

                // The _type value is the offset from 1504, so 1504 gives 0 and 1508 gives 4.
                req.url = "invoke/getFeedInfo.m?_type=" + (requestType - 1504);
                return;

            case 1002:
                req.url = "invoke/getOppUserInfo.m";
                return;
            case 1003:
                req.url = "invoke/getServTime.m";
                return;
            case 1001:
                req.url = "invoke/getUserInfo.m";
                return;
            case 2100:
                req.url = "invoke/uploadData.m";
                return;
            case 2003:
                req.url = "invoke/getRankData.m?_type=1";
                return;
            case 2002:
                req.url = "invoke/getRankData.m?_type=2";
                return;
            case 2005:
                req.url = "invoke/getRankData.m?_type=3";
                return;
            case 1509:
                req.url = "invoke/joinChallenge.m";
                return;
            case 1510:
                req.url = "invoke/giveUpChallenge.m";
                return;
            default:
                return;
        }
    }

    public final ResultInfo getCurrentUser() {
        return currentUser;
    }

    public final ApiClient getApiClient() {
        return connection;
    }

    public final void startConnection() {
        connection.start();
    }

    /**
     * Types 1001 and 1002 expect a user record answer (id 8); every other type expects -1. The
     * parameter table is created after the URL is chosen.
     */
    public final void request(int requestType) {
        answerId = requestType == 1001 || requestType == 1002 ? 8 : -1;
        Request request = new Request();
        setRequestUrl(request, requestType);
        request.params = new Hashtable();
        String uid = (String) game.settings.get("_uid");
        // For type 18 with a known uid, the settings entry keyed by the uid value is sent as a
        // parameter named by that same value.
        if (requestType == 18 && uid != null) {
            String sid = (String) game.settings.get(uid);
            if (sid != null) {
                request.params.put(uid, sid);
            }
        }
        // Added after the type 18 entry, so a session key replaces that entry if the names clash.
        addSessionParams(request);
        connection.sendRequest(request, null);
    }

    /**
     * Uploads a score through the type 2100 URL with answerId 3. oppUin, dataKey, dataValue and
     * extInfo must be non-null, because Hashtable.put throws NullPointerException on a null value.
     */
    protected final void submitScore(int score, String oppUin, int oppScore,
            int winner, String dataKey, String dataValue, String extInfo) {
        answerId = 3;
        Request request = new Request();
        setRequestUrl(request, 2100);
        request.params = new Hashtable();
        addSessionParams(request);
        request.params.put("_score", String.valueOf(score));
        request.params.put("_oppUin", oppUin);
        request.params.put("_oppScore", String.valueOf(oppScore));
        request.params.put("_winner", String.valueOf(winner));
        request.params.put("_dataKey", dataKey);
        request.params.put("_dataValue", dataValue);
        request.params.put("_extInfo", extInfo);
        connection.sendRequest(request, null);
    }

    /**
     * An empty url means nothing is sent, and a null url throws; answerId is reset to -1 in either
     * case.
     */
    public final void send(Request request, StringPair[] extraParams) {
        answerId = -1;
        if(request.url.length() != 0)
            connection.sendRequest(request, extraParams);
    }

    /**
     * Failure path: when the worker is shown the text goes to it, otherwise the connection is
     * paused. Setting responded lets tick finish the bar, and the listener gets code and subCode
     * -1 under the id of the request in flight.
     */
    public final void showMessage(String text) {
        if (MobileClient.workerShown) {
            game.getWorker().onTextInput(text);
        } else {
            connection.pause();
        }
        responded = true;
        listener.onResponse(answerId, new Response(-1, -1, text));
    }

    /**
     * Each entry's "type" is looked up in Widget.tagNames, and its index picks the handling; an
     * unknown type gives -1 and the entry is skipped.
     */
    public final void processResponse(Hashtable response[]) {

        // Starts a fresh page: old widgets are dropped when the worker has a parent, and the
        // shared image list is emptied so that this reply's images start at index 0.
        if (MobileClient.workerShown) {
            
            if (this.game.getWorker().hasParent) {
                
                this.game.getMainScreen().clearItems();
                
            }
            BaseCanvas.images.removeAllElements();
            
        }
        
        for (int n = 0; n < response.length; ++n) {
            String tagName = getString(response[n], "type");
            int tagType = -1;
          
            for (int i = 0; i < Widget.tagNames.length; ++i) {
                if (Widget.tagNames[i].equals(tagName)) {
                    tagType = i;
                    break;
                }
            }
            
            switch (tagType) {
                case 0:
                    this.game.getMainScreen().addLink(response[n]);
                    
                    continue;
                case 1:
                    this.game.getMainScreen().addInput(response[n]);
                    continue;
                case 2:
                    this.game.getMainScreen().addButton(response[n]);
                    continue;
                case 3:
                    
                    String name = getString(response[n], "name");
                    // Any setting whose name ends in "_server" also becomes the service base URL
                    // for later requests.
                    if (name.endsWith("_server")) {
                        HttpRequest.serviceBaseUrl = getString(response[n],
                                "value");
                    }
                    // The raw values are stored, so an entry that lacks a name or a value makes
                    // Hashtable.put throw.
                    game.settings.put(response[n].get("name"),
                            response[n].get("value"));
                    continue;
                case 5:
                    // The decoded Base64 image goes to the shared list. addImage still runs when
                    // the value is empty or decoding fails; a failure only prints the stack trace.
                    String encoded = getString(response[n], "value");
                    if (encoded.length() > 0) {
                        try {
                            byte imageBytes[] = Base64Codec.decode(encoded);
                            Image image = Image.createImage(imageBytes, 0, imageBytes.length);
                            BaseCanvas.images.addElement(image);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    
                    this.game.getMainScreen().addImage(response[n]);
                    
                    continue;
                case 7:
                    
                    Response resp = null;
                    
                    Hashtable data = response[n];
                    
                    // The result id selects the follow-up below and is passed to updateRecordList
                    // and to the listener.
                    int tagId = getInt(response[n], "id", -1);
                    
                    try {
                        
                        String code = getString(data, "code");
                        String subCode = getString(data, "subCode");
                        String message = getString(data, "msg");
                        
                        Hashtable table = null;
                        // With no code, subCode or msg attribute, the result is packed in "value";
                        // all offsets are byte offsets into its UTF-8 encoding.
                        if (code.length() == 0 && subCode.length() == 0
                                && message.length() == 0) {
                            
                            // "value" holds a count followed by length-prefixed key/value pairs
                            byte[] packed = getString(response[n],
                                    "value").getBytes("UTF-8");
                            
                            final short tableSize = ApiClient.readShort(packed, 0);
                            
                            // A zero count leaves table null, so the getInt call below throws and
                            // the catch yields Response(-1, -1, "").
                            if (tableSize == 0) {
                                
                                table = null;
                            } else {
                                
                                table = new Hashtable(tableSize);
                                
                                // Entries follow the two-byte count. Example for one entry with
                                // key "code" and value "0": the length byte sits at 2, the key at
                                // 3 to 6, the value length at 7 and 8, and the value at 9, so pos
                                // ends at 10.
                                int pos = 2;
                                
                                for (int i = 0; i < tableSize; ++i) {
                                    
                                    // keyLength is a signed byte, so a length above 127 reads
                                    // negative. The String constructor then throws, and the catch
                                    // yields code -1.
                                    final byte keyLength = packed[pos++];
                                    
                                    String fieldKey = new String(packed, pos,
                                            keyLength, "UTF-8");
                                    pos += keyLength;
                                    
                                    final short fieldLength = ApiClient.readShort(packed, pos);
                                    pos += 2;
                                    
                                    String fieldValue = new String(packed, pos,
                                            fieldLength, "UTF-8");
                                    
                                    pos += fieldLength;
                                    
                                    table.put(fieldKey, fieldValue);
                                }
                            }
                        } else {
                            
                            table = new Hashtable(3);
                            table.put("code", code);
                            table.put("subCode", subCode);
                            table.put("msg", message);
                        }
                        // A code or subCode that is not a number also throws here and gives the
                        // same -1 fallback.
                        resp = new Response(getInt(table, "code", -1),
                                getInt(table, "subCode", -1),
                                getString(table, "msg"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        resp = new Response(-1, -1, "");
                    }

                    switch (tagId) {
                        
                        case 2:
                            
                            switch (resp.getCode()) {
                                case 0:
                                    
                                    // Code 0 advances _vertifyValue and wraps it to 0 when it
                                    // equals _vCInterval: with an interval of 3, a value of 2
                                    // becomes 3 and 3 becomes 0. Both settings must hold numbers,
                                    // because this parse sits outside the try and a failure leaves
                                    // processResponse.
                                    int random = Integer.parseInt((String) game.settings.get("_vertifyValue"));
                                    int limit = Integer.parseInt((String) game.settings.get("_vCInterval"));
                                    
                                    int newRandom = 0;
                                    if (random != limit) {
                                        newRandom = random + 1;
                                    }
                                    
                                    game.settings.put("_vertifyValue",
                                            String.valueOf(newRandom));
                                    game.getWorker().onCancel();
                                    
                                    break;
                                
                                case 1:
                                    
                                    // Code 1 passes the message to the worker and then sends it
                                    // key action 5.
                                    game.getWorker().onTextInput(
                                            resp.getMessage());
                                    game.getWorker().onKeyAction(5);
                                    
                                    break;
                            }
                            
                            break;
                        case 1:
                            
                            switch (resp.getCode()) {
                                
                                // Code 2 starts sync and shows the message; code 1 first switches
                                // the worker to action 1 unless it is already there.
                                case 2:
                                    
                                    game.startSync();
                                    game.getWorker().onTextInput(
                                            resp.getMessage());
                                    
                                    break;
                                case 1:
                                    
                                    if (game.getWorker().lastAction != 1) {
                                        game.getWorker().onKeyAction(1);
                                    }
                                    game.getWorker().onTextInput(
                                            resp.getMessage());
                                    
                                    break;
                            }
                            
                            break;
                        default:
                            
                            // Any other id ends the wait. When the worker is shown, it is
                            // cancelled and the initial screen, if any, returns to the display;
                            // otherwise the connection is paused.
                            if (MobileClient.workerShown) {
                                
                                game.getWorker().onCancel();
                                
                                if (game.initialScreen != null) {
                                    
                                    game.display.setCurrent(game.initialScreen);
                                    
                                }
                                
                            } else {
                                
                                connection.pause();
                                
                            }
                            
                            break;
                    }
                    
                    // Records from this reply must already be in the list, so tag 11 entries have
                    // to precede the tag 7 result in the array.
                    updateRecordList(tagId, resp);
                    
                    listener.onResponse(tagId, resp);
                    
                    continue;
                    
                case 9:
                    
                    MainScreen canvas = this.game.getMainScreen();
                    
                    // Spacer: moves the cursor right by "pixel" (0 if absent) and wraps to a new
                    // row once past rowRight.
                    canvas.cursorX += getInt(response[n],
                            "pixel", 0);
                    
                    if (canvas.cursorX > canvas.rowRight) {
                        
                        canvas.newRow();
                        
                    }
                    
                    continue;
                case 10:
                    
                    MainScreen screen = this.game.getMainScreen();
                    
                    // Follow-on request, sent asynchronously to href with fields built from
                    // addField, and kept as the screen's pendingRequest.
                    Request req = new Request();
                    req.async = true;
                    req.url = getString(response[n],
                            "href");
                    
                    StringPair[] attachedParams = screen.buildFields(getString(response[n], "addField"));
                    
                    req.setCache(getString(response[n], "cache"));
                    
                    screen.pendingRequest = req;
                    
                    screen.apiClient.sendRequest(req, attachedParams);
                    
                    this.game.getMainScreen().showMessage("正在连接中...请稍后!");
                    
                    // Returns at once, so later entries and the end-of-page handling below are
                    // skipped for this reply.
                    return;
                case 4:
                    this.game.getMainScreen().newRow();
                    continue;
                case 8:
                    this.game.getMainScreen().addPartLine(response[n]);
                    continue;
                case 11:
                    // The record id picks the record class, and the record is appended to records
                    // for updateRecordList; unknown ids are ignored.
                    switch (getInt(response[n], "id", -1)) {
                        
                        case 7: {
                            FriendRecord friend = new FriendRecord();
                            getString(response[n], "uid");
                            getInt(response[n], "age", 0);
                            getString(response[n], "dataKey");
                            getString(response[n], "dataValue");
                            getInt(response[n], "honor", 0);
                            getInt(response[n], "level", 0);
                            getInt(response[n], "lost", 0);
                            getString(response[n], "nickName");
                            getInt(response[n], "score", 0);
                            getInt(response[n], "sex", 0);
                            getInt(response[n], "status", 0);
                            getInt(response[n], "win", 0);
                            records.addElement(friend);
                            continue;
                        }
                        case 8:
                        case 10: {
                            // Keeps uid, dataValue, nickName, score and sex, which getCurrentUser
                            // later exposes.
                            ResultInfo info = new ResultInfo();
                            info.uid = getString(response[n], "uid");
                            getInt(response[n], "age", 0);
                            getString(response[n], "dataKey");
                            info.dataValue = getString(response[n], "dataValue");
                            getInt(response[n], "level", 0);
                            info.nickName = getString(response[n], "nickName");
                            info.score = getInt(response[n], "score", 0);
                            info.sex = getInt(response[n], "sex", 0);
                            records.addElement(info);
                            continue;
                        }
                        case 9: {
                            // Only uid is stored, and updateRecordList uses it to drop repeats.
                            RankRecord rank = new RankRecord();
                            rank.uid = getString(response[n], "uid");
                            getInt(response[n], "age", 0);
                            getString(response[n], "dataKey");
                            getString(response[n], "dataValue");
                            getString(response[n], "nickName");
                            getInt(response[n], "score", 0);
                            getInt(response[n], "sex", 0);
                            getInt(response[n], "time", 0);
                            getInt(response[n], "iType", 0);
                            records.addElement(rank);
                            continue;
                        }
                        default:
                            continue;
                    }
                default:
                    continue;
            }
            
        }
        
        // After a full pass, the page is closed when the worker has a parent, and a busy notice is
        // shown if the reply produced no widgets.
        if (MobileClient.workerShown) {
            
            if (this.game.getWorker().hasParent) {
                 
                this.game.getMainScreen().endPage();
                
            }
            
            if (this.game.getMainScreen().items.size() == 0) {
                
                this.game.getMainScreen().showMessage("网络连接繁忙, 请稍后再试!");
                
            }
            
        }
    }

    /**
     * Pauses the connection, the same call showMessage makes on failure.
     */
    public final void abort() {
        connection.pause();
    }

    /**
     * Marks the request answered and empties records, so updateRecordList sees only entries parsed
     * afterwards. The raw entries go to keepPage when the worker is shown with a parent.
     */
    public final void storeResponses(Hashtable[] responses) {
        responded = true;
        records.removeAllElements();
        if (MobileClient.workerShown && game.getWorker().hasParent) {
            game.getMainScreen().keepPage(responses);
        }
    }

    /**
     * Stops the connection, the same call tick makes on timeout.
     */
    public final void pause() {
        connection.stop();
    }

    /**
     * Runs only while state is 1. After a response, progress climbs 15 per tick and state returns
     * to 0 at 100: from 0 this takes 7 ticks (15, 30, ... 90, then 105 clamped to 100). Without a
     * response, progress creeps by 1 on every eighth tick, up to 40.
     */
    public final void tick() {
        if (state != 1){
            return;
        }
        if (responded) {
            progress += 15;
            if (progress > 100) {
                progress = 100;
            }
            if (progress == 100) {
                state = 0;
            }
        } else {
            // Because of short-circuiting, tickCount stops counting once progress reaches 40.
            if (progress < 40 && tickCount++ % 8 == 0) {
                progress++;
            }
            // Times out on the 301st tick without a response, by which point progress has crept to
            // 38. showMessage reports the failure, and state drops to 0 without the bar filling.
            timeoutCounter++;
            if (timeoutCounter > 300) {
                connection.stop();
                this.showMessage("连接超时, 请重试!");
                state = 0;
            }
        }
    }

    /**
     * Must run before tick does anything; resets the counters for a new wait.
     */
    public final void start() {
        state = 1;
        progress = 0;
        tickCount = 0;
        responded = false;
        timeoutCounter = 0;
    }

    /**
     * Forgets the derived user and rank list; records itself stays until storeResponses empties
     * it.
     */
    public final void clear() {
        currentUser = null;
        recentRecords.removeAllElements();
    } 
    
}
