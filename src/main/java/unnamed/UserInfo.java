/*
 * Holds named settings, each a string, int, long or boolean, and stores them through DiskStore
 * under "userinfo". getInstance loads them once on its first call. readFrom keeps them only if the
 * stored digest matches one computed again from the values and a key built from device
 * identifiers. save writes at once and clears the pending marker. flush writes only when a save is
 * pending.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    private static UserInfo instance;
    private Runnable pendingSave;
    private InfoMap store = new InfoMap();
    private Handler handler = new Handler();

    /**
     * The value byte of each constant is the type tag written before each value.
     */
    enum ValueType {
        STRING((byte) 1),
        INT((byte) 2),
        LONG((byte) 3),
        BOOLEAN((byte) 4);
        
        final byte value;

        private ValueType(byte b) {
            this.value = b;
        }

        /**
         * Returns null for an unknown tag. readFrom then switches on null, which throws, so every
         * loaded value is dropped.
         */
        static ValueType convertFromByte(byte value) {
            for (ValueType e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            return null;
        }
    }

    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
            instance.init();
        }
        return instance;
    }

    private UserInfo() {
    }

    private void init() {
        load();
    }

    public void flush() {
        if (this.pendingSave != null) {
            this.handler.removeCallbacks(this.pendingSave);
            save();
        }
    }

    private void load() {
        DataInputStream dataInputStream = DiskStore.openInput(16, "userinfo");
        if (dataInputStream != null) {
            this.store.readFrom(dataInputStream);
        }
    }

    /**
     * When no output stream is returned, nothing is written, but the pending marker is still
     * cleared.
     */
    final void save() {
        DataOutputStream dataOutputStream = DiskStore.openOutput(16, "userinfo");
        if (dataOutputStream != null) {
            this.store.writeTo(dataOutputStream);
        }
        this.pendingSave = null;
    }

    class InfoMap {
        private HashMap<String, InfoValue> values = new HashMap();

        private InfoMap() {
        }

        class InfoValue {
            /**
             * Holds int, long and boolean values; a boolean is stored as 1 or 0.
             */
            private long numeric = -1;
            private String stringValue;
            private ValueType type;

            ValueType getType() {
                return this.type;
            }

            InfoValue(int value) {
                this.type = ValueType.INT;
                this.numeric = (long) value;
            }

            int getInt() {
                return (int) this.numeric;
            }

            InfoValue(long value) {
                this.type = ValueType.LONG;
                this.numeric = value;
            }

            long getLong() {
                return this.numeric;
            }

            InfoValue(String value) {
                this.type = ValueType.STRING;
                this.stringValue = value;
            }

            String getString() {
                return this.stringValue;
            }

            InfoValue(boolean value) {
                this.type = ValueType.BOOLEAN;
                this.numeric = value ? 1 : 0;
            }

            boolean getBoolean() {
                return this.numeric != 0;
            }

            /**
             * Gives the text used in the digest, so a null string reads as "null" both when
             * writing and when reading back.
             */
            String toDisplayString() {
                switch (this.type) {
                    case STRING:
                        return this.stringValue != null ? this.stringValue : "null";
                    case INT:
                    case LONG:
                        return String.valueOf(this.numeric);
                    case BOOLEAN:
                        if (this.numeric != 0) {
                            return "true";
                        }
                        return "false";
                    default:
                        return "";
                }
            }
        }

        /**
         * Returns any type as display text, and null when the name is absent.
         */
        String getString(String pref) {
            InfoValue v = this.values.get(pref);
            return v != null ? v.toDisplayString() : null;
        }

        void putString(String pref, String value) {
            this.values.put(pref, new InfoValue(value));
        }

        void putInt(String pref, int value) {
            this.values.put(pref, new InfoValue(value));
        }

        void putLong(String pref, long value) {
            this.values.put(pref, new InfoValue(value));
        }

        void putBoolean(String pref, boolean value) {
            this.values.put(pref, new InfoValue(value));
        }

        // The entries are followed by a digest of their text and the device key.
        void writeTo(DataOutputStream out) {
            try {
                String key = "[" + this.values.size() + "]";
                out.writeInt(this.values.size());
                for (Map.Entry<String, InfoValue> entry : this.values.entrySet()) {
                    InfoValue v = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.write(v.getType().value);
                    switch (v.getType()) {
                        case STRING:
                            key = key + "[" + v.toDisplayString() + "]";
                            String stringValue = v.getString();
                            if (stringValue == null) {
                                out.writeInt(-1);
                                break;
                            }
                            out.writeInt(stringValue.length());
                            out.writeUTF(stringValue);
                            break;
                        case INT:
                            key = key + "[" + v.getInt() + "]";
                            out.writeInt(v.getInt());
                            break;
                        case LONG:
                            key = key + "[" + v.getLong() + "]";
                            out.writeLong(v.getLong());
                            break;
                        case BOOLEAN:
                            int temp;
                            if (v.getBoolean()) {
                                temp = 1;
                            } else {
                                temp = 0;
                            }
                            key = key + "[" + temp + "]";
                            // Written as 1 or 0, which is the same text readFrom adds to the
                            // digest when it reads the byte back.
                            out.writeByte(temp);
                            break;
                        default:
                            break;
                    }
                }
                out.writeUTF(StringUtils.digest(key + "[" + getDeviceKey() + "]"));
            } catch (Throwable th) {
                IOUtils.closeAllQuietly(new Closeable[]{out});
                return;
            }
            IOUtils.closeAllQuietly(new Closeable[]{out});
        }

        // Drops everything read when the stored digest does not match.
        void readFrom(DataInputStream in) {
            try {
                int count = in.readInt();
                String key = "[" + count + "]";
                while (count > 0) {
                    count--;
                    String pref = in.readUTF();
                    ValueType type = ValueType.convertFromByte(in.readByte());
                    switch (type) {
                        case STRING:
                            String stringValue = null;
                            // The length is only a null marker; readUTF carries its own length.
                            if (in.readInt() != -1) {
                                stringValue = in.readUTF();
                            }
                            putString(pref, stringValue);
                            key = key + "[" + getString(pref) + "]";
                            break;
                        case INT:
                            int intValue = in.readInt();
                            putInt(pref, intValue);
                            key = key + "[" + intValue + "]";
                            break;
                        case LONG:
                            long value = in.readLong();
                            putLong(pref, value);
                            key = key + "[" + value + "]";
                            break;
                        case BOOLEAN:
                            byte value2 = in.readByte();
                            putBoolean(pref, value2 != (byte) 0);
                            key = key + "[" + value2 + "]";
                            break;
                        default:
                            break;
                    }
                }
                if (!in.readUTF().equalsIgnoreCase(StringUtils.digest(key + "[" + getDeviceKey() + "]"))) {
                    this.values.clear();
                }
            } catch (Throwable th) {
                this.values.clear();
            } finally {
                IOUtils.closeAllQuietly(new Closeable[]{in});
            }
        }

        /**
         * Joins the device id and the Android id, so data written on another device fails the
         * digest check.
         */
        private String getDeviceKey() {
            Context context = SystemUtil.getContext();
            return DeviceInfoUtils.getDeviceId(context) + DeviceInfoUtils.getAndroidId(context);
        }
    }

    /**
     * Runs save on the UserInfo held in its field.
     */
    static class SaveRunnable implements Runnable {
        UserInfo userInfo;

        @Override
        public void run() {
            this.userInfo.save();
        }
    }
}
