/*
 * Holds one bot action, with its type, its payload and the title shown to the user, parsed from
 * JSON. It can travel inside an Intent because it implements Parcelable.
 * sendIntentForActionSelected wraps the action in an Intent through generateActionIntent and
 * broadcasts it to the app's own package under BOT_ACTION_SELECTED_BROADCAST.
 */
package com.jalverex.sdk.model.bot.templates.elementkinds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexBotActionKind implements Parcelable {

    public String type;
    public String payload;
    public String userTitle;

    /**
     * Accepts both key spellings. "content_type" takes priority over "type", and "payload" takes
     * priority over "url", so a URL button with no payload gets its link as the payload.
     */
    public JalverexBotActionKind(JSONObject json) {
        userTitle = JalverexUtils.getJSONString(json, "title");

        this.type = JalverexUtils.getJSONString(json, "content_type");
        if (this.type == null) {
            this.type = JalverexUtils.getJSONString(json, "type");
        }
        this.payload = JalverexUtils.getJSONString(json, "payload");
        if (this.payload == null) {
            this.payload = JalverexUtils.getJSONString(json, "url");
        }
    }

    /**
     * Fields are read in the same order writeToParcel writes them, which is type, payload and then
     * userTitle. Changing one order without the other swaps the values.
     */
    private JalverexBotActionKind(Parcel in) {
        type = in.readString();
        payload = in.readString();
        userTitle = in.readString();
    }

    public static String BOT_ACTION_SELECTED_BROADCAST = "com.jalverex.bot.action.selected";
    /**
     * Receivers read the action back from the Intent extras under this key.
     */
    public static String BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT = "com.jalverex.bot.action.bundle.extra";

    public void sendIntentForActionSelected(Context context) {
        Intent i = generateActionIntent(BOT_ACTION_SELECTED_BROADCAST);
        // A null context falls back to Jalverex.getContext().
        if (context == null) {
            context = Jalverex.getContext();

        }
        // setPackage limits delivery of the broadcast to receivers in the app's own package.
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public Intent generateActionIntent(String intentAction) {
        Intent i = new Intent(intentAction);

        Bundle b = new Bundle();
        // The action itself is stored as a Parcelable. The receiver rebuilds it through CREATOR.
        b.putParcelable(BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT, this);

        i.putExtras(b);

        return i;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(payload);
        dest.writeString(userTitle);
    }

    public static final Parcelable.Creator<JalverexBotActionKind> CREATOR = new Parcelable.Creator<JalverexBotActionKind>() {
        public JalverexBotActionKind createFromParcel(Parcel in) {
            return new JalverexBotActionKind(in);
        }

        public JalverexBotActionKind[] newArray(int size) {
            return new JalverexBotActionKind[size];
        }
    };
}
