/*
 * Writes settings into named storages from attributes, a string map or a JSON object, reusing one
 * cached Editor per storage name. Keys use '@' segments. For attribute batches the key is
 * "field@type". For map and JSON input it is "field@storage@type", and a field prefixed "_json_"
 * holds a nested JSON object. Writes only reach storage once commitAll is called, so each batch
 * must end with it.
 */
package com.zenrivio.android.settings;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.diagnostics.Log2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batch writes setting key-value pairs from an attribute.
 */
public final class SettingBatchWriter {

    /**
     * Keyed by storage name, so two Storage objects with the same name share one editor and
     * commitAll commits each name once.
     */
    private final HashMap<String, EditableStorage.Editor> editorCache =
            new HashMap<String, EditableStorage.Editor>();
    private final Context appContext;

    public SettingBatchWriter(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * @return An editor, null if the storage is read only.
     */
    private EditableStorage.Editor getEditorFor(Storage storage) {
        // A read-only storage yields null and nothing is cached for it.
        EditableStorage.Editor editor = this.editorCache.get(storage.getName());

        if (null == editor && storage instanceof EditableStorage) {
            editor = ((EditableStorage) storage).getEditor();
            this.editorCache.put(storage.getName(), editor);
        }

        return editor;
    }

    /**
     * @return The editor, null if the storage is read only.
     */
    private EditableStorage.Editor getEditorByName(String storageName) {
        EditableStorage.Editor editor = this.editorCache.get(storageName);

        if (null == editor) {
            // A new StorageManagerDelegate is built on each cache miss, including repeated misses
            // for read-only or unknown names.
            Storage storage = new StorageManagerDelegate(appContext).getStorage(storageName);

            if (null != storage && storage instanceof EditableStorage) {
                editor = ((EditableStorage) storage).getEditor();
                this.editorCache.put(storageName, editor);
            }
        }

        return editor;
    }

    /**
     * @param value null to delete setting.
     * @return The value before write. May be same as the provided value.
     */
    private static String writeSetting(EditableStorage.Editor editor, String key, char fieldType,
            String value) {
        // The previous value is read as a string before the write, so callers get the old value
        // even when the key is removed.
        final String existing = editor.getStorage().getString(key, null);

        if (null == value) {
            editor.remove(key);
        } else {
            // Parsing failures, such as "abc" for type 'I', throw out of this method and are
            // caught per key by the callers.
            switch (fieldType) {
                case 'I':
                    editor.putInt(key, Integer.parseInt(value));
                    break;

                case 'F':
                    editor.putFloat(key, Float.parseFloat(value));
                    break;

                case 'B':
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;

                case 'L':
                    editor.putLong(key, Long.parseLong(value));
                    break;

                case 'S':
                // Any unrecognised type code, for example 'Z', is stored as a string.
                default:
                    editor.putString(key, value);
                    break;
            }
        }

        return existing;
    }

    private static void writeBatch(EditableStorage.Editor editor, Attributes2 values,
            boolean override) {
        for (String fullKey : values.getKeys()) {
            // Example: "retries@i" gives field "retries" and type 'I', and "name" alone gives type
            // 'S'. A key made only of '@' splits to an empty array and is skipped by the length
            // check.
            final String[] splits = fullKey.split("@");

            // With override false, fields already in the storage are left untouched.
            if (splits.length > 0 && (override || !editor.getStorage().contains(splits[0]))) {
                try {
                    final char fieldType = parseTypeCode(splits.length > 1 ? splits[1] : null);

                    // splits[0] is field name
                    writeSetting(editor, splits[0], fieldType, values.getString(fullKey, null));
                } catch (Exception e) {
                    Log2.warn("SettingBatchWriter", fullKey, e);
                }
            }
        }
    }

    /**
     * Only a one-character code is honoured, upper-cased: "l" becomes 'L', while "ab" or null
     * becomes 'S'.
     */
    private static char parseTypeCode(String typeCode) {
        if (null != typeCode && 1 == typeCode.length()) {
            return Character.toUpperCase(typeCode.charAt(0));
        } else {
            return 'S';
        }
    }

    private void writeJsonSetting(String fullKey, String value, String defaultStorageName,
            JSONObject informIntentExtras) throws JSONException {
        final String fieldKey;
        final String storageName;
        {
            // Example: "volume@audio@i" gives field "volume", storage "audio" and type 'I';
            // "volume" alone uses defaultStorageName.
            String[] splits = fullKey.split("@");
            fieldKey = splits[0];
            storageName = splits.length > 1 ? splits[1] : defaultStorageName;
        }

        // The nested object's keys default to this key's storage, and the same informIntentExtras
        // object receives their old values.
        if (fieldKey.startsWith("_json_")) {
            // Nesting
            writeJson(new JSONObject(value), storageName, informIntentExtras);
        } else if (!TextUtils.isEmpty(storageName)) {
            // With no storage segment and a null or empty default, the setting is skipped without
            // any log.
            final EditableStorage.Editor editor = getEditorByName(storageName);

            if (null != editor) {
                final String existing = writeSetting(editor, fieldKey,
                        parseTypeCode(fullKey.split("@").length > 2 ?
                                fullKey.split("@")[2] : null), value);

                // The old value is stored under the full key, with JSONObject.NULL when nothing
                // existed before.
                if (null != informIntentExtras) {
                    informIntentExtras.put(fullKey, null == existing ? JSONObject.NULL : existing);
                }
            }
        }
    }

    /**
     * Uses commit(), so each storage is written synchronously and in no fixed order across
     * storages.
     */
    public void commitAll() {
        for (EditableStorage.Editor e : this.editorCache.values()) {
            e.commit();
        }
    }

    /**
     * @param overwrite true will overwrite existing value, false will preserve existing value.
     */
    public void applyToStorage(Storage storage, Attributes2 sourceAttribute, boolean overwrite) {
        // The storage must be EditableStorage, or the call is a silent no-op.
        final EditableStorage.Editor editor = getEditorFor(storage);

        if (null != editor) {
            writeBatch(editor, sourceAttribute, overwrite);
        }
    }

    public void applyToStorageByName(String storageName, Attributes2 sourceAttribute,
            boolean override) {
        final EditableStorage.Editor editor = getEditorByName(storageName);

        if (null != editor) {
            writeBatch(editor, sourceAttribute, override);
        }
    }

    /**
     * Writes a map to target storage.
     *
     * @see #writeMap(Map, String)
     */
    public void writeMap(Map<String, String> map) {
        // With no default storage, every key must name its storage in its second segment.
        writeMap(map, null);
    }

    /**
     * Writes a map to target storage.
     *
     * @param defaultStorageName default storage if fullKey does not contain a storage info.
     */
    public void writeMap(Map<String, String> map, String defaultStorageName) {
        // A failing entry is logged and skipped, so the remaining entries are still written.
        final Iterator<Map.Entry<String, String>> iterator =
                map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();

            try {
                writeJsonSetting(entry.getKey(), entry.getValue(), defaultStorageName, null);
            } catch (Exception e) {
                Log2.warn("SettingBatchWriter", entry.getKey(), e);
            }
        }
    }

    /**
     * Writes a json object to target storage.
     *
     * @param source Json object
     * @param defaultStorageName default storage if fullKey does not contain a storage info.
     * @param informIntentExtras If not null, it will receive the values before write.
     */
    public void writeJson(JSONObject source, String defaultStorageName,
            JSONObject informIntentExtras) {
        final Iterator<String> iterator = source.keys();

        while (iterator.hasNext()) {
            final String fullKey = iterator.next();
            // JSONObject.NULL becomes a null value, which removes the setting. Other values are
            // converted with String.valueOf, so 5 becomes "5" and a nested JSONObject becomes its
            // JSON text for "_json_" keys.
            final Object value = source.opt(fullKey);

            try {
                writeJsonSetting(fullKey,
                        JSONObject.NULL.equals(value) ? null : String.valueOf(value),
                        defaultStorageName, informIntentExtras);
            } catch (Exception e) {
                Log2.warn("SettingBatchWriter", fullKey, e);
            }
        }
    }

}
