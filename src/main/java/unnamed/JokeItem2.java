/*
 * Holds one joke entry and converts it to and from JSON with a Gson instance that is built lazily
 * and only sees @Expose fields. parse4 turns a raw JSON string into an item via fromJsonElement.
 * getSourceName serialises the item back with the same Gson, so the content type is written as its
 * constant name and can be read back from either a name or a number. Vote counters and the read
 * and exposure flags live on the item and are changed in place by its methods; getAdSource ties
 * every item to the JokeSource instance.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.SystemUtil;

import java.lang.reflect.Type;

import org.json.JSONException;

public class JokeItem2 implements NewsEntry {
    /**
     * Created on first use by getGson and then reused for every parse and serialise call.
     */
    private static Gson gson;

    private static Gson getGson() {
        if (gson == null) initGson();
        return gson;
    }

    private static void initGson() {
        // Only fields marked @Expose take part, so a field added without it is neither read from
        // the server nor written by getSourceName.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(ContentType.class, new JsonSerializer<ContentType>() {
                    public JsonElement serialize(ContentType event, Type t, JsonSerializationContext context) {
                        // Writes the constant's name, so GIF becomes "GIF", which fromName reads
                        // back case-insensitively.
                        return new JsonPrimitive(event.name());
                    }
                })
                .registerTypeAdapter(ContentType.class, new JsonDeserializer<ContentType>() {
                    public ContentType parseType(JsonElement json, Type t, JsonDeserializationContext context)
                            throws JsonParseException {
                        ContentType type = null;
                        // Numbers go through fromValue and strings through fromName: 1 gives IMAGE
                        // and "gif" gives GIF, while "video", 5, an array or an object all end as
                        // NA rather than null.
                        JsonPrimitive typePrimitive = json != null && json.isJsonPrimitive() ? json.getAsJsonPrimitive() : null;
                        if (typePrimitive != null) {
                            type = typePrimitive.isNumber() ? ContentType.fromValue(typePrimitive.getAsInt()) :
                                    ContentType.fromName(typePrimitive.getAsString());
                        }
                        if (type == null) {
                            type = ContentType.NA;
                        }
                        return type;
                    }

                    @Override
                    public ContentType deserialize(JsonElement json, Type t, JsonDeserializationContext context)
                            throws JsonParseException {
                        return parseType(json, t, context);
                    }
                })
                .create();
    }

    public static JokeItem2 parse4(String payload) {
        final JsonElement res = new JsonParser().parse(payload);
        if (res == null) {
            // A null tree is reported through Check.fail with the payload and yields null, which
            // parseJokes treats as an element to skip.
            Check.fail(payload);
            return null;
        }
        try {
            return JokeItem2.fromJsonElement(res);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public enum ContentType {
        NA(-1),
        TEXT(0),
        IMAGE(1),
        GIF(2),
        SUBJECT(9);

        private int val;

        ContentType(int val) {
            this.val = val;
        }

        public int value() {
            return val;
        }

        /**
         * Matches case-insensitively and returns null for unknown names, leaving the NA fallback
         * to the caller; NA itself is not matched by name.
         */
        public static ContentType fromName(String typeName) {
            if (typeName.equalsIgnoreCase(TEXT.name())) return TEXT;
            if (typeName.equalsIgnoreCase(IMAGE.name())) return IMAGE;
            if (typeName.equalsIgnoreCase(GIF.name())) return GIF;
            if (typeName.equalsIgnoreCase(SUBJECT.name())) return SUBJECT;
            return null;
        }

        /**
         * -1 and any unlisted number fall to NA, so 3 gives NA and 9 gives SUBJECT.
         */
        public static ContentType fromValue(int val) {
            switch (val) {
            case 0:
                return TEXT;
            case 1:
                return IMAGE;
            case 2:
                return GIF;
            case 9:
                return SUBJECT;
            default:
                return NA;
            }
        }
    }


    @SerializedName("id")
    @Expose
    protected String id;
    @SerializedName("type")
    @Expose
    protected ContentType type;

    @SerializedName("title")
    @Expose
    protected String title;
    @SerializedName("content")
    @Expose
    protected String content;
    @SerializedName("img")
    @Expose
    protected String imageUrl;
    @SerializedName("gif")
    @Expose
    protected String gifUrl;
    /**
     * width, height and the vote counts are boxed so that an absent value stays null; the getters
     * turn null into 0.
     */
    @SerializedName("width")
    @Expose
    protected Integer width;
    @SerializedName("height")
    @Expose
    protected Integer height;

    @SerializedName("good")
    @Expose
    protected Integer goodCount;
    @SerializedName("click_good")
    @Expose
    protected boolean clickGood;
    @SerializedName("bad")
    @Expose
    protected Integer badCount;
    @SerializedName("click_bad")
    @Expose
    protected boolean clickBad;

    @SerializedName("shareUrl")
    @Expose
    protected String shareUrl;

    @SerializedName("isread")
    @Expose
    protected boolean read;
    @SerializedName("exposure")
    @Expose
    protected boolean exposed;

    /**
     * Set by JokeApi after parsing, to the subject the list was requested for, and written out
     * again by getSourceName.
     */
    @SerializedName("subject_id")
    @Expose
    protected String subjectId;

    public JokeItem2() {

    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public String getTitle() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public int getWidth() {
        return width == null ? 0 : width;
    }

    public int getHeight() {
        return height == null ? 0 : height;
    }

    public int getGoodCount() {
        return goodCount == null ? 0 : goodCount;
    }

    public int getBadCount() {
        return badCount == null ? 0 : badCount;
    }

    public boolean isClickGood() {
        return clickGood;
    }

    public boolean isClickBad() {
        return clickBad;
    }

    /**
     * Starts from 0 when the server sent no count, so an item without good ends at 1. It also
     * records that this user voted good.
     */
    public void incrementGood() {
        if (goodCount == null) {
            goodCount = new Integer(0);
        }
        goodCount += 1;
        clickGood = true;
    }

    /**
     * Same pattern as incrementGood for the bad count and the clickBad flag.
     */
    public void incrementBad() {
        if (badCount == null) {
            badCount = new Integer(0);
        }
        badCount += 1;
        clickBad = true;
    }

    @Override
    public boolean isSticky() {
        return read;
    }

    @Override
    public void refresh() {
        read = true;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isFetching() {
        return exposed;
    }

    @Override
    public void clear() {
        exposed = true;
    }

    public static JokeItem2 fromJsonElement(JsonElement json) throws JSONException, JsonSyntaxException {
        return getGson().fromJson(json, JokeItem2.class);
    }

    @Override
    public String getSourceName() {
        // Serialises the whole item with the shared Gson, producing JSON that fromJsonElement can
        // read back.
        return getGson().toJson(this);
    }

    @Override
    public AdSource getAdSource() {
        // Each call resolves the JokeSource instance using the context returned by SystemUtil.
        return JokeSource.getInstance(SystemUtil.getContext());
    }
}
