package com.opera.android.webpass;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.webview.WebViewProxyManager;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads WebPass data plans from pushed content and checks whether the
 * current operator is covered by a plan.
 */
public class WebPassManager implements DrarinoPushedContentManager.Listener {

    /**
     * Single shared instance, created on first getInstance() call under the class lock.
     */
    private static WebPassManager instance;
    /**
     * Plan name to plan. Guarded by this object's lock: loadPlans replaces the contents and
     * getPlan reads them, both synchronized.
     */
    private final Map<String, WebPassDataPlan> plans = new HashMap<String, WebPassDataPlan>();

    private WebPassManager() {
    }

    private synchronized WebPassDataPlan getPlan(String name) {
        return plans.get(name);
    }

    /**
     * Reads one WebPassDataPlan element and returns with the parser on its end tag. Children other
     * than Operators are skipped.
     */
    private WebPassDataPlan parsePlan(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "WebPassDataPlan");

        String name = parser.getAttributeValue(null, "name");
        assert name != null;
        final WebPassDataPlan plan = new WebPassDataPlan(name);

        while (true) {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG && "Operators".equals(parser.getName())) {
                while (true) {
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.START_TAG && "Operator".equals(parser.getName())) {
                        String type = parser.getAttributeValue(null, "type");
                        // A missing type counts as include. Any other value except "include" in
                        // any case counts as exclude.
                        if (type == null) {
                            type = "include";
                        }
                        String operatorName = parser.getAttributeValue(null, "name");
                        String subsidiary = parser.getAttributeValue(null, "subsidiary");
                        // TextUtils.isEmpty rejects both null and "", so entries without a name or
                        // subsidiary are dropped. Parsed operators never hold null.
                        if (!TextUtils.isEmpty(operatorName) && !TextUtils.isEmpty(subsidiary)) {
                            plan.addOperator(operatorName, subsidiary, "include".equalsIgnoreCase(type));
                        }
                    }

                    // The outer loop then sees this same Operators end tag, which is not the plan
                    // end tag, so it keeps reading.
                    if ("Operators".equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG) {
                        break;
                    }
                }
            }

            if ("WebPassDataPlan".equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }
        return plan;
    }

    public static synchronized WebPassManager getInstance() {
        if (instance == null) {
            instance = new WebPassManager();
        }
        return instance;
    }

    /**
     * Plans are swapped only after the whole stream parses. A parse error leaves the previous
     * plans in place and returns false. A valid document with no plans clears them all.
     */
    private synchronized boolean loadPlans(InputStream is) {
        try {
            Map<String, WebPassDataPlan> newPlans = parsePlans(is);

            if (newPlans != null) {
                plans.clear();
                plans.putAll(newPlans);

                return true;
            }
        } catch (Exception e) {
            // Ignore, return false
        }

        return false;
    }

    /**
     * False when op or subsidiary is null or empty, or when no plan has this name.
     */
    private boolean isAllowed(String plan, String op, String subsidiary) {
        assert plan != null;

        boolean allowed = false;

        if (!TextUtils.isEmpty(op) && !TextUtils.isEmpty(subsidiary)) {
            WebPassDataPlan p = getPlan(plan);
            allowed = p != null && p.isAllowed(op, subsidiary);
        }

        return allowed;
    }

    /**
     * Checks if given plan is active.
     *
     * @param plan WebPass plan name
     * @param useNetwork true if network detection should be used
     * @return true if active
     */
    private boolean isPlanActive(final String plan, final boolean useNetwork) {
        boolean active = false;

        final Context context = SystemUtil.getContext();
        // With useNetwork set, only a mobile data connection counts. Without it, the operator is
        // checked whatever the connection type.
        if (context != null && !TextUtils.isEmpty(plan) && (!useNetwork || DeviceInfoUtils.isMobileNetwork(context))) {
            final String[] networkNames = DeviceInfoUtils.getCarrierInfo(context);
            // The first element is matched as the operator name and the second as the subsidiary.
            active = isAllowed(plan, networkNames[0], networkNames[1]);
        }
        return active;
    }

    /**
     * Parses operators settings not taking into account current network.
     * Basically creates mapping from webpass plan name to restrictions
     * (granted operators) list for that plan.
     * 
     * @param is Input stream with xml description
     * @return Destination map
     */
    private Map<String, WebPassDataPlan> parsePlans(InputStream is) throws IOException, XmlPullParserException {
        // Keyed by plan name. A later plan with the same name replaces an earlier one.
        final Map<String, WebPassDataPlan> newPlans = new HashMap<String, WebPassDataPlan>();

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(is, "UTF-8");

        // The first element must be the WebPass root. Otherwise require throws, and loadPlans
        // reports false.
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "WebPass");

        while (true) {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG && "WebPassDataPlan".equals(parser.getName())) {
                WebPassDataPlan plan = parsePlan(parser);

                assert plan != null;
                newPlans.put(plan.name, plan);
            }

            if ("WebPass".equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        return newPlans;
    }

    /**
     * Ignores the connection type, so the prompt also appears when not on mobile data.
     */
    private boolean shouldConfirmTurbo() {
        // Check if webpass supress confirmation setting is not set and current operator is in original webpass plan 
        return !SettingsManager.getInstance().getBoolean("webpass_supress_turbo_setting_confirmation") &&
                isPlanActive("webpass_201401", false);
    }
    
    /**
     * Applies the change at once, or only after the user confirms. On cancel nothing runs,
     * including onConfirmed.
     */
    public void setOffRoadMode(final boolean enable, final Runnable onConfirmed) {
        final Runnable turn = new Runnable() {
			
			@Override
			public void run() {
				// The setting is stored first, so onConfirmed and the activity already see the new
				// mode.
				SettingsManager.getInstance().setCompression(enable);

	            if (onConfirmed != null) {
	                onConfirmed.run();
	            }

	            SystemUtil.getMainActivity().onOffRoadModeChanged();
	            OpThemedToast.makeText(SystemUtil.getMainActivity(),
	                    enable ? R.string.toast_off_road_mode_enabled : R.string.toast_off_road_mode_disabled,
	                            Toast.LENGTH_SHORT).show();
			}
		};
				
        // Ask the user first if the current operator is in the WebPass plan
        if (shouldConfirmTurbo()) {
            showConfirmationDialog(enable, turn);
        } else {
        	turn.run();
        }        
    }

    @Override
    public boolean onNewPushedContent(byte[] content) {
        boolean success = false;
        try {
            // Any failure is reported as false, and the loaded plans stay unchanged.
            success = loadPlans(new ByteArrayInputStream(content));
        } catch (Exception e) {
            // Ignore
        }

        return success;
    }

    public void register() {
        // The listener is registered before the stored copy is read, so later pushes also reload
        // the plans.
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.WEB_PASS, this);
        FileInputStream fis = null;

        try {
            fis = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.WEB_PASS);
            loadPlans(fis);
        } catch (Exception e) {
                // Ignore
        } finally {
            // fis is still null if opening failed. It is closed whether or not parsing succeeded.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Checks if web-pass is activated.
     *
     * @return true if activated
     */
    public boolean isAvailable() {
        // Needs turbo active plus a mobile connection on an operator covered by the plan.
        return WebViewProxyManager.isTurboActive() && isPlanActive("webpass_201401", true);
    }

    /** Prompts user if he really wants to change off road mode setting;
     * the dialog also lets the user suppress it in future.
     * 
     * @param enabling true if off road mode is being turned on
     * @param onConfirmed run when the user continues
     */
    void showConfirmationDialog(final boolean enabling, final Runnable onConfirmed) {
        final OperaMainActivity context = SystemUtil.getMainActivity();
        assert context != null;

        OperaDialog dialog = new OperaDialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        
        dialog.setTitle(R.string.webpass_confirmation_title);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Only the positive button runs onConfirmed. Both buttons dismiss the dialog.
            	if (which == DialogInterface.BUTTON_POSITIVE) {
            		onConfirmed.run();
            	}

                dialog.dismiss();
            }
        };

        dialog.setPositiveButton(R.string.continue_button, onClickListener);
        dialog.setNegativeButton(R.string.cancel_button, onClickListener);

        View view = inflater.inflate(R.layout.webpass_turbo_setting_confirmation_dialog_content, null);

        dialog.applyDefaultLayout();

        TextView textView = (TextView) view.findViewById(R.id.webpass_turbo_setting_confirmation_dialog_message);
        textView.setText(enabling ? R.string.webpass_confirmation_turbo_enable_message : R.string.webpass_confirmation_turbo_disable_message);

        CheckBox suppressConfirmation = (CheckBox) view.findViewById(R.id.webpass_turbo_suppress_confirmation);
        // Shows the current setting and writes every toggle immediately, even if the user then
        // cancels.
        suppressConfirmation.setChecked(SettingsManager.getInstance().getBoolean("webpass_supress_turbo_setting_confirmation"));
        suppressConfirmation.setListener(new CheckBox.Listener() {
            @Override
            public void onCheckedChanged(CheckBox cb) {
                SettingsManager.getInstance().setBoolean("webpass_supress_turbo_setting_confirmation", cb.isChecked());
            }
        });

        dialog.setCustomView(view);
        dialog.show();
    }

    /**
     * A wrapper class over a webpass data plan.
     */
    static class WebPassDataPlan {
        /**
         * Operators whose type is include or exclude. See isAllowed for how they combine.
         */
        final List<Operator> includes = new ArrayList<Operator>();
        final List<Operator> excludes = new ArrayList<Operator>();
        final String name;

        WebPassDataPlan(String name) {
            this.name = name;
        }

        /* (non-Javadoc)
         * Checks if given operator can be found in the given list of operators
         */
        private boolean matchesAny(final String op, final String subsidiary, List<Operator> list) {
            assert list != null;

            boolean match = false;

            for (Operator o : list) {
                // Name and subsidiary must both match the same entry. Matching one field on one
                // entry and the other field on another does not count.
                match = matchesPattern(o.getName(), op) && matchesPattern(o.getSubsidiary(), subsidiary);
                if (match) {
                    break;
                }
            }

            return match;
        }

        /* (non-Javadoc)
         * Checks if name fits given pattern (which may contain '*''
         */
        private boolean matchesPattern(final String pattern, final String name) {
            // A null pattern matches only a null value. "*" matches anything, including null.
            // Other patterns need an exact, case-sensitive match, e.g. "A" does not match "a".
            if (pattern == null) {
                return name == null;
            } else {
                return pattern.equals("*") || pattern.equals(name);
            }
        }

        /**
         * Adds denied or accepted operator to the plan
         *
         * @param name Valid xml search pattern. Basically "*" means any operator name
         * @param subsidiary Valid xml search pattern. Basically "*" means any subsidiary
         * @param accept true means that entry is "accepted" and false means "denied"
         */
        void addOperator(String name, String subsidiary, boolean accept) {
            (accept ? includes : excludes).add(new Operator(name, subsidiary));
        }

        /**
         * Checks if given op and subsidiary are consistent with this list of operators
         *
         * @param op Operator to check
         * @return True if network is allowed by given plan
         */
        boolean isAllowed(final String op, final String subsidiary) {
            assert op != null && subsidiary != null;

            // Exclusion wins: an operator matched by both lists is not allowed. A plan with no
            // include entries allows nothing.
            return matchesAny(op, subsidiary, includes) && !matchesAny(op, subsidiary, excludes);
        }
    }

    /**
     * Describes single operator/subsidiary pair.
     *
     */
    static class Operator {
        /** Operator name. Can be null and may also contain '*'' */
        final String name;

        /** Operator subsidiary. Can be null and may also contain '*' */
        final String subsidiary;

        /**
         * Constructs Operator instance
         *
         * @param name Operator name. Can be null and may also contain '*'
         * @param subsidiary Operator Subsidiary. Can be null and may also contain '*'
         */
        public Operator(String name, String subsidiary) {
            this.name = name;
            this.subsidiary = subsidiary;
        }

        /**
         * Gets Operators name
         * @return Operator name. Can be null and may also contain '*'
         */
        String getName() {
            return name;
        }

        /**
         * @return Operator subsidiary. Can be null and may also contain '*'
         */
        String getSubsidiary() {
            return subsidiary;
        }
    }
}
