/*
 * Produces help pages by running XSLT stylesheets from raw resources through the platform
 * TransformerFactory, with this object registered as URIResolver. Each entry point opens or builds
 * an input document, transforms it, and returns a file path or a string. Documents the stylesheet
 * loads come back through resolve. resolve serves four generated XML documents: feature-based CSS
 * rules, text direction, legal text with the product name, and a login link. Any other href is
 * opened as the raw resource it names. The CSS, legal and URL documents are cached as strings per
 * instance by synchronized builders.
 */
package com.zenrivio.help;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class HelpGenerator implements URIResolver {

    private final Context appContext;
    /**
     * Package used by resolve to look up raw resource identifiers by name.
     */
    private final String packageName;
    /**
     * The legal, URL factory and CSS documents are each built once per instance; every resolve
     * gets a fresh source over them. The direction source is rebuilt every time.
     */
    Source legalSource = null;
    Source urlFactorySource =null;
    Source cssSource = null;
    /**
     * Legal text after product-name substitution; null until loadLegalSource first runs, then kept
     * for the life of this instance.
     */
    private String legalContent = null;
    private String urlFactoryDocument = null;
    private String cssDocument = null;

    public HelpGenerator(Context context) {
        appContext = context.getApplicationContext();
        packageName = context.getPackageName();
    }


    /**
     * Reads the raw resource only on the first call, then wraps the cached text in a new
     * StreamSource, because a reader is drained by the single parse that consumes it.
     */
    private synchronized Source loadLegalSource(int resId) {
        if (null == legalContent) {
            InputStream is = appContext.getResources().openRawResource(resId);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so each line is re-terminated with a
                    // newline; CRLF input comes out as LF.
                    sb.append(line).append('\n');
                }
            } catch (IOException e) {
                // NOP
            } finally {
                if (null != br) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }

            final String productName = ProductInfo.getString(appContext, "product_name");

            // replace swaps every occurrence of {APP_NAME}, not just the first, for the
            // product_name string from ProductInfo.
            legalContent = sb.toString().replace("{APP_NAME}", productName);
        }

        StringReader reader = new StringReader(legalContent);
        legalSource = new StreamSource(reader);
        return legalSource;
    }


    /**
     * Only Arabic (ar) and Hebrew under the older code iw count as right-to-left; every other
     * default-locale language yields ltr.
     */
    private boolean isRtlLanguage() {
        Locale currentLocale = Locale.getDefault();
        String lang = currentLocale.getLanguage();
        return "ar".equals(lang) || "iw".equals(lang);
    }

    // Builds CSS rules that hide help sections of unavailable features.
    private synchronized Source buildOnlineCss() {
        // The rules are computed once per instance, so a feature that becomes enabled or disabled
        // afterwards only shows in a new HelpGenerator.
        if (null == cssDocument) {
            StringBuilder sb = new StringBuilder();
            if (!new FeatureChecker(appContext, "vsm").isEnabled()) {
                sb.append(".vsm {display: none;}");
            }
            if (!new FeatureChecker(appContext, "aa|la|mm|csf").isEnabled()) {
                sb.append(".privacy {display: none;}");
            }
            if (!new FeatureChecker(appContext, "sa|wp").isEnabled()) {
                sb.append(".ws {display: none;}");
            }
            if (!new FeatureChecker(appContext, "ws.view.secure|ws.view.restore|ws.view.backup").isEnabled()) {
                sb.append(".backup {display: none;}");
            }
            // When the find features are on, exactly one protection variant is still hidden:
            // find-uinstprot from Android N (API 24) on, find-thiefprot below it.
            if (!new FeatureChecker(appContext, "ws.view.secure|ws.lock|ws.track.location").isEnabled()) {
                sb.append(".find {display: none;}");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sb.append(".find-uinstprot  {display: none;}");
                } else {
                    sb.append(".find-thiefprot {display: none;}");
                }
            }
            if (!new FeatureChecker(appContext, "ws").isEnabled()) {
                sb.append(".webacct, .smscmd {display: none;}");
            }
            if (!new FeatureChecker(appContext, "mc|bo|dm|sc").isEnabled()) {
                sb.append(".optimize {display: none;}");
            }
            if (!new FeatureChecker(appContext, "mc").isEnabled()) {
                sb.append(".memory {display: none;}");
            }
            if (!new FeatureChecker(appContext, "dm").isEnabled()) {
                sb.append(".data {display: none;}");
            }
            // With bo disabled both battery sections are hidden; with it enabled, N and later hide
            // only battery_apps, and older versions hide neither.
            if (!new FeatureChecker(appContext, "bo").isEnabled()) {
                sb.append(".battery_apps, .battery_sensors {display: none;}");
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sb.append(".battery_apps {display: none;}");
            }
            if (!new FeatureChecker(appContext, "la").isEnabled()) {
                sb.append(".aa-lock {display: none;}");
            }
            if (!new FeatureChecker(appContext, "mm").isEnabled()) {
                sb.append(".aa-setprofile, .aa-editprofile, .aa-renameprofile {display: none;}");
            }
            if (!new FeatureChecker(appContext, "csf").isEnabled()) {
                sb.append(".aa-trustnumber, .aa-blocknumber, .aa-removenumber, .aa-keywordblacklist, .aa-blockphone, .aa-blockhiddennumber, .aa-viewblockedcontent {display: none;}");
            }
            // sa picks a web-section variant: enabled hides ws-web-v23-high, disabled hides both
            // v14 variants.
            if (!new FeatureChecker(appContext, "sa").isEnabled()) {
                sb.append(".ws-web-v14-low, .ws-web-v14-high {display: none;}");
            } else {
                sb.append(".ws-web-v23-high {display: none;}");
            }
            if (!new FeatureChecker(appContext, "wp").isEnabled()) {
                sb.append(".ws-wifi {display: none;}");
            }
            if (!new FeatureChecker(appContext, "ws.mugshot").isEnabled()) {
                sb.append(".find-cam {display: none;}");
            }
            if (!new FeatureChecker(appContext, "iot").isEnabled()) {
                sb.append(".wearables {display: none;}");
            }
            // The rules are wrapped in a css root element so the stylesheet can read them as XML;
            // with every feature enabled it still holds the find, web and, from N on, battery
            // rules above.
            cssDocument = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><css>%s</css>", sb);
        }

        StringReader reader = new StringReader(cssDocument);
        cssSource = new StreamSource(reader);
        return cssSource;
    }

    /**
     * Not cached and rebuilt on every resolve, so the direction follows the default locale at the
     * time of each transformation.
     */
    private synchronized Source buildDirSource() {
        String dir = isRtlLanguage() ? "rtl" : "ltr";
        String document = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><dir>%s</dir>", dir);
        StringReader reader = new StringReader(document);
        return new StreamSource(reader);
    }

    private synchronized Source buildUrlFactorySource() {
        if (null == urlFactoryDocument) {
            // The login URL is read once from ConfigManager and used as both the href and the
            // visible text of the app_site link.
            String loginUrl = ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
            urlFactoryDocument = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><factory><url id=\"app_site\"><a href=\"%s\">%s</a></url></factory>", loginUrl, loginUrl);
        }

        StringReader reader = new StringReader(urlFactoryDocument);
        urlFactorySource = new StreamSource(reader);
        return urlFactorySource;
    }

    /**
     * Transforms the help master document with the online stylesheet into files/help.html and
     * returns its absolute path, or null if any step throws; each call overwrites the file.
     */
    public String generateHelpHtml() {
        InputStream in = null;
        InputStream xsl = null;
        String retval = null;
        try {
            in = appContext.getResources().openRawResource(ResourceIds.raw.help_online_master);
            xsl = appContext.getResources().openRawResource(ResourceIds.raw.help_xsl_online);
            StreamSource inSource = new StreamSource(in);
            StreamSource xslSource = new StreamSource(xsl);

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);
            // Routes every document the stylesheet loads through resolve, which supplies the
            // generated CSS, direction, legal and URL documents.
            transformer.setURIResolver(this);

            File outfile = new File(appContext.getFilesDir(), "help.html");
            StreamResult sresult = new StreamResult(outfile);

            transformer.transform(inSource, sresult);

            retval = outfile.getAbsolutePath();
        } catch (Exception e) {
            Log2.error("HelpGenerator", "error generating html file", e);
        } finally {
            // Both raw streams are closed whether or not the transformation succeeded; close
            // errors are ignored.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            if (null != xsl) {
                try {
                    xsl.close();
                } catch (IOException ioe) {
                }
            }
        }
        return retval;
    }

    /**
     * Builds an in-memory input naming help_url_factory.xml, the module path and feature id, with
     * an empty css element, and returns the contextual stylesheet's output as a string, or null on
     * failure.
     */
    public String generateContextualHelp(String modulePath, String contextId) {
        String output = null;
        String document;
        try {
            // With modulePath "vsm" and contextId "scan", the input holds
            // <module-path>vsm</module-path><feature-id>scan</feature-id>.
            document = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><contextual-help><url-path>help_url_factory.xml</url-path><module-path>%s</module-path><feature-id>%s</feature-id><css>%s</css></contextual-help>",
                    modulePath, contextId, "");
            StringReader reader = new StringReader(document);
            StreamSource inSource = new StreamSource(reader);

            InputStream xsl = appContext.getResources().openRawResource(ResourceIds.raw.help_xsl_contextual);
            StreamSource xslSource = new StreamSource(xsl);

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);
            transformer.setURIResolver(this);

            StringWriter out = new StringWriter();
            StreamResult sresult = new StreamResult(out);

            transformer.transform(inSource, sresult);

            output = out.toString();
        } catch (Exception e) {
            Log2.error("HelpGenerator", "error generating html file", e);
        }
        return output;
    }

    /**
     * Same input layout as generateContextualHelp but with the caller's css text, run through the
     * tutorial stylesheet and written to files/tutorial.html; returns that path, or null if
     * anything throws.
     */
    public String generateTutorialHtml(String modulePath, String contextId, String css) {
        try {
            String document = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><contextual-help><url-path>help_url_factory.xml</url-path><module-path>%s</module-path><feature-id>%s</feature-id><css>%s</css></contextual-help>",
                    modulePath, contextId, css);

            StringReader reader = new StringReader(document);
            StreamSource inSource = new StreamSource(reader);

            InputStream xsl = appContext.getResources().openRawResource(ResourceIds.raw.help_xsl_tutorial);
            StreamSource xslSource = new StreamSource(xsl);

            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);
            transformer.setURIResolver(this);

            File outfile = new File(appContext.getFilesDir(), "tutorial.html");
            StreamResult sresult = new StreamResult(outfile);

            transformer.transform(inSource, sresult);

            return outfile.getAbsolutePath();
        } catch (Exception e) {
            Log2.error("HelpGenerator", "error generating html file", e);
        }
        return null;
    }

    // Generated documents are served directly; anything else is read from the raw resource of the same name.
    @Override
    public Source resolve(String href, String base) {
        Source source = null;
        try {
            // The resource name is the href up to its first dot, e.g. help_legal.xml gives
            // help_legal; an href with no dot makes substring throw, and the catch turns that into
            // a null result.
            final String resId = href.substring(0, href.indexOf("."));
            // Looked up before branching because the legal branch needs it; getIdentifier returns
            // 0 for an unknown name, and opening resource 0 throws into the catch.
            int id = appContext.getResources().getIdentifier(resId, "raw", packageName);

            if (href.equals("online_css.xml")) {
                source = buildOnlineCss();
            } else if (href.equals("dir.xml")) {
                source = buildDirSource();
            } else if (href.equals("help_legal.xml")) {
                source = loadLegalSource(id);
            } else if (href.equals("help_url_factory.xml")) {
                source = buildUrlFactorySource();
            } else {
                Resources res = appContext.getResources();
                InputStream is = res.openRawResource(id);
                source = new StreamSource(is);
            }
        } catch (Exception e) {
            // Returning null tells the transformer, per the URIResolver contract, to try resolving
            // the href itself.
            Log2.error("HelpGenerator", "failed to get raw resource", e);
        }
        return source;
    }
}
