/*
 * Stand-in for the native translation catalog behind Translations (its four private static native
 * methods, notes/native.md §11). A Robolectric shadow. The catalog file is UTF-8 JSON:
 * {"languages":[{"code","name","native","rtl"}, ...],
 *  "translations":{"<language code>":{"<context>":{"[]<English source text>":"<translation>"}}}}
 */
package standin.engine;

import com.jalderia.islgroop.android.translations.Translations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Translations.class)
public class ShadowTranslations {

    // translate runs on loader and executor threads too, hence volatile.
    private static volatile JSONArray languages = new JSONArray();
    private static volatile JSONObject translations = new JSONObject();
    private static volatile String currentLanguage;

    /**
     * Reads the catalog file that Translations.init extracted from the raw resource.
     */
    @Implementation
    protected static void nativeInit(String path) {
        JSONObject catalog;
        try {
            catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the translation catalog " + path, e);
        }
        JSONArray list = catalog.optJSONArray("languages");
        JSONObject texts = catalog.optJSONObject("translations");
        languages = list != null ? list : new JSONArray();
        translations = texts != null ? texts : new JSONObject();
    }

    /**
     * The catalog's language list; never null.
     */
    @Implementation
    protected static Translations.Language[] nativeGetLanguages() {
        JSONArray list = languages;
        Translations.Language[] result = new Translations.Language[list.length()];
        for (int i = 0; i < result.length; i++) {
            JSONObject language = list.optJSONObject(i);
            result[i] = new Translations.Language(language.optString("code"), language.optString("name"),
                    language.optString("native"), language.optBoolean("rtl"));
        }
        return result;
    }

    /**
     * The current language's text for the context and the "[]"-prefixed source text, or "" when the
     * catalog has none (the caller then shows the source text).
     */
    @Implementation
    protected static String translate(String context, String path) {
        String language = currentLanguage;
        JSONObject byContext = language != null ? translations.optJSONObject(language) : null;
        JSONObject texts = byContext != null && context != null ? byContext.optJSONObject(context) : null;
        if (texts == null || path == null) {
            return "";
        }
        return texts.optString(path, "");
    }

    @Implementation
    protected static void setLang(String code) {
        currentLanguage = code;
    }
}
