/*
 * Backs a chat list view with chat objects: messages, typing indicators, attachments, bot content
 * cards, presence changes and info lines. setMessages copies the given list without duplicates,
 * sorts it by timestamp and refreshes the view, and getCount, getItem and getView read that copy
 * rather than the list handed to ArrayAdapter. getView picks a cell layout by the object's exact
 * class, caches its child views in a holder stored as the view's tag, and binds text, bubble
 * shape, colours, avatar and receipt ticks from the merged theme. getItemViewType groups classes
 * the same way getView does, so a recycled view always carries the holder type that getView casts
 * its tag to. notifyNewVisibleRange reports shown rows to a registered callback, and getAgent
 * walks back through presence events to find whose avatar a typing indicator shows.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.RoundedNetworkImageView;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.bot.adapters.BotContentMessageAdapter;
import com.jalverex.sdk.model.cellholders.ChatAttachmentHolder;
import com.jalverex.sdk.model.cellholders.ChatBotContentHolder;
import com.jalverex.sdk.model.cellholders.ChatMessageHolder;
import com.jalverex.sdk.model.cellholders.ChatStatusHolder;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatInfoMessage;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.othersource.JalverexLinearSnapHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Chat Adapter that feeds messages, attachments and presence update from the chat session
 */
public class JalverexChatAdapter extends ArrayAdapter<JalverexChatObject>
{
    // messages
    private Context context;

    /**
     * Created on the first getView call from the context's layout inflater service and reused
     * after that.
     */
    private LayoutInflater inflater;

    /**
     * The adapter's own deduplicated and sorted copy of the chat objects; setMessages replaces it
     * with a new list each time it is called.
     */
    private List<JalverexChatObject> messages;

    /**
     * Emptied each time setMessages installs a new list.
     */
    private HashSet<String> alreadyNotifiedForDisplay = new HashSet<>();

    /**
     * Receives didDisplayElement calls from notifyNewVisibleRange; while it is null, those reports
     * are dropped.
     */
    private JalverexChatAdapterCallbacks adapterCallbacks;

    /**
     * Implemented by the host to learn which chat objects were shown. The call is made from the
     * runnable handed to JalverexUtils.dispatch_async, so the thread it runs on is whatever that
     * helper uses.
     */
    public interface JalverexChatAdapterCallbacks {
      void didDisplayElement(JalverexChatObject object);
    }

    /**
     * The objects are passed to ArrayAdapter, but setMessages builds the separate copy that the
     * overridden accessors read. Later changes to the objects list are therefore not shown until
     * setMessages is called again.
     */
    public JalverexChatAdapter(Context context, int resource, int textViewResourceId, List<JalverexChatObject> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        setMessages(objects);
    }

    @Override
    public int getCount() {
        // Counts the deduplicated copy, so duplicates in the caller's list do not produce extra
        // rows.
        return this.messages.size();
    }

    @Override
    public JalverexChatObject getItem(int i) {
        return this.messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever a sort or insertion moves an object.
        return i;
    }

    public void setAdapterCallbacks(JalverexChatAdapterCallbacks adapterCallbacks) {
        // Replaces any earlier callback; passing null stops the notifications.
        this.adapterCallbacks = adapterCallbacks;
    }

    /**
     * Sets the messages array to the given one, making sure that all element are ordered
     * and no duplicates exist.
     * @param msgs
     */
    public void setMessages(List<JalverexChatObject> msgs) {
        // On the call from the constructor the field is still null. On later calls this empties
        // the previous copy before the new one replaces it.
        if(messages !=null) {
            messages.clear();
        }

        ArrayList<JalverexChatObject> tmpMessages = new ArrayList<>();
        // msgs must not be null, because size() is called on it. Order of first occurrence is kept
        // before sorting, e.g. [A, B, A-duplicate] becomes [A, B].
        for (int i=0; i<msgs.size(); i++) {
            JalverexChatObject obj = msgs.get(i);
            // The duplicate check is made against the list built so far; a duplicate found
            // there is left out of the new list.
            if (!JalverexChatStorageManager.isAlreadyThere(tmpMessages, obj)) {
                tmpMessages.add(obj);
            }
        }

        //sort elements
        JalverexChatAdapter.sortMessages(tmpMessages);
        
        //reset notified messages
        if (alreadyNotifiedForDisplay!=null) {
          // Keys recorded for the old list do not carry over to the new one.
          alreadyNotifiedForDisplay.clear();
        }

        // The field is swapped only after deduplication and sorting, so getCount and getItem never
        // see a half-built list from this method.
        messages = tmpMessages;

        // Logs the size after duplicates were dropped, which can be smaller than msgs.size().
        JalverexLog.VDLog("adapter setMessages " + messages.size());

        // Makes the list view ask again for getCount and getView against the new copy.
        notifyDataSetChanged();
    }

    /**
     * Sorts in place, oldest timestamp first, with typing indicators and info messages placed
     * after timed entries. Example: entries at 10:00 and 09:00 plus a typing indicator end up as
     * [09:00, 10:00, typing]. Any exception thrown during the sort is caught and ignored, so the
     * method itself never throws.
     */
    public static void sortMessages(List<JalverexChatObject> msgs) {
        try {
            Collections.sort(msgs, (lhs, rhs) ->
            {
              Date ld = lhs.timestamp;
              Date rd = rhs.timestamp;

              //typing and info messages go at the bottom
              if (lhs instanceof JalverexIsTypingMessage || lhs instanceof JalverexChatInfoMessage) {
                  // Checked before the timestamps, so the timestamp of a typing or info object is
                  // never compared.
                  return 1;
              }

              if (rhs instanceof JalverexIsTypingMessage || rhs instanceof JalverexChatInfoMessage) {
                  // This is the mirror case: a timed left operand sorts before a typing or info
                  // right operand.
                  return -1;
              }

              //check if any is null
              if (ld == null || rd == null) {
                  // These branches only log the null side and do not return a value.
                  if (ld==null) {
                      JalverexLog.VELog("ERROR WHILE SORTING, left operand is null " + lhs);
                  }
                  else {
                      JalverexLog.VELog("ERROR WHILE SORTING, right operand is null " + rhs);
                  }
              }

              // Date.compareTo orders earlier dates first.
              return ld.compareTo(rd);
            });
        }
        catch(Exception ex) {
            //DO NOTHING
        }
    }

    /**
     * upper is the first index and lower the last, both inclusive; upper=3 and lower=5 reports
     * rows 3, 4 and 5, and upper greater than lower reports nothing. The list is read when the
     * runnable runs, not when it is scheduled, so the indices apply to whatever list setMessages
     * installed last.
     */
    void notifyNewVisibleRange(final int upper, final int lower){

      JalverexUtils.dispatch_async(new Runnable() {

        @Override
        public void run() {

          for(int i= upper; i <= lower; i++){

            // Skips indices beyond a list that may have shrunk since scheduling. A negative index
            // throws inside get, and the surrounding catch swallows that error.
            if(i < messages.size()){
              JalverexChatObject object;
              try{
                object = messages.get(i);

                // check if bot content
                if(i > 0 && object instanceof JalverexBotContentMessage){
                  try{
                    JalverexChatObject prevObject = messages.get(i - 1);
                    String objectID = object.elementID.replace(JalverexBotMessage.CONTENT_MESSAGE_SUFFIX, "");
                    // The match ignores case. A null elementID throws, and the inner catch then
                    // keeps the card itself as the reported object.
                    if(prevObject.elementID.equalsIgnoreCase(objectID)){
                      object = prevObject;
                    }
                  }catch(Exception ex){

                  }
                }

                if (adapterCallbacks != null) {
                  // Only rows within the list reach this call, and each reported row produces
                  // exactly one call.
                  adapterCallbacks.didDisplayElement(object);
                }
              }catch(Exception e){

              }
            }
          }
        }
      });
    }

    /**
     * Returns the agent of the newest ONLINE presence whose timestamp is strictly before date;
     * GONE presences are skipped. Example: online presences at 09:00 for agent A and 09:30 for
     * agent B give B for 09:45 and A for 09:15, since 09:30 is not before 09:15. A null date gives
     * null.
     */
    public JalverexAgent getAgent(Date date) {
        if (date==null) {
            return null;
        }

        // Walks from the end of the sorted list, so the first match found is the latest presence
        // before date.
        int i = messages.size()-1;
        while (i>=0) {
            Object obj = messages.get(i);
            if (obj instanceof JalverexPresence) {
                JalverexPresence presence = (JalverexPresence)obj;
                if (presence.type == JalverexPresence.ONLINE && presence.timestamp.before(date)) {
                    return presence.agent;
                }
            }
            i--;
        }

        // This fallback is used when no presence qualifies: it returns the current contact's
        // agent, or null when there is no contact.
        return JalverexAPIManager.manager().contact() != null ? JalverexAPIManager.manager().contact().getAgent() : null;
    }

    @Override
    public int getViewTypeCount () {
        // There are four view types: 0 for status rows and any unmatched class, 1 for messages and
        // typing indicators, 2 for attachments and 3 for bot content cards. Every value from
        // getItemViewType must stay below this count.
        return 4;
    }

    @Override
    public int getItemViewType (int position) {
        // Classes are compared exactly, not with instanceof, so a subclass of any of these falls
        // through to 0. The grouping must match getView's branches, or a recycled view would carry
        // the wrong holder type.
        JalverexChatObject obj = getItem(position);
        if (obj.getClass() == JalverexMessage.class || obj.getClass() == JalverexIsTypingMessage.class ) {
            return 1;
        }
        else if (obj.getClass() == JalverexAttachment.class) {
            return 2;
        }
        else if(obj.getClass() == JalverexBotContentMessage.class){
            return 3;
        }
        return 0;
    }

    /**
     * Builds or reuses a row view in two phases. It first inflates a layout and a holder, or takes
     * the holder from the recycled view's tag. It then binds the object, resetting every visual
     * property it touches, because recycled rows keep the state of whatever they showed before.
     */
    @SuppressLint({"NewApi", "RtlHardcoded"})
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        JalverexChatObject obj = getItem(i);

        ChatStatusHolder statusHolder = null;
        ChatMessageHolder messageHolder = null;
        ChatAttachmentHolder attachmentHolder = null;
        ChatBotContentHolder botContentHolder = null;
        RoundedNetworkImageView avatarView;
        ImageView receipts = null;    //shows an icon (tick in various colours)

        if (inflater == null) {
            // The inflater is fetched once from the context and kept for later calls.
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // A fresh view finds its child views once and stores them in the tag, so later binds skip
        // findViewById.
        if (convertView == null) {

            if (obj.getClass() == JalverexMessage.class || obj.getClass() == JalverexIsTypingMessage.class) {
                convertView = inflater.inflate(R.layout.jalverex_chat_cell, null);

                messageHolder = new ChatMessageHolder();
                messageHolder.baloonTextView = (TextView)convertView.findViewById(R.id.baloonTextView);
                messageHolder.avatarView = (RoundedNetworkImageView)convertView.findViewById(R.id.avatarView);
                messageHolder.receipts = (ImageView)convertView.findViewById(R.id.baloonReceipts);

                convertView.setTag(messageHolder);
            }
            else if (obj.getClass() == JalverexAttachment.class) {
                convertView = inflater.inflate(R.layout.jalverex_chat_attachment_cell, null);

                attachmentHolder = new ChatAttachmentHolder();
                attachmentHolder.avatarView = (RoundedNetworkImageView)convertView.findViewById(R.id.avatarView);
                attachmentHolder.attachmentView = (CustomNetworkImageView)convertView.findViewById(R.id.attachmentView);
                attachmentHolder.attachmentViewContainer = (RelativeLayout) convertView.findViewById(R.id.attachmentViewContainer);
                attachmentHolder.attachmentTxtViewRetry = (TextView)convertView.findViewById(R.id.buttonAttachmentRetry);
                attachmentHolder.attachmentProgressBar = (ProgressBar)convertView.findViewById(R.id.attachmentProgress);
                attachmentHolder.attachmentTextView = (TextView)convertView.findViewById(R.id.attachmentTextView);
                attachmentHolder.receipts = (ImageView) convertView.findViewById(R.id.baloonReceipts);

                convertView.setTag(attachmentHolder);
            }
            else if(obj.getClass() == JalverexBotContentMessage.class){
                convertView = inflater.inflate(R.layout.jalverex_chat_bot_content_cell, null);
                botContentHolder = new ChatBotContentHolder();
                // The card carousel is set up once per inflated view: fixed size, no overscroll
                // glow, default item margins and a snap helper. It is also handed the two arrow
                // views.
                botContentHolder.recyclerView = (JalverexRecyclerView)convertView.findViewById(R.id.botContentCellRecyclerView);
                botContentHolder.recyclerView.setHasFixedSize(true);
                botContentHolder.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                //default margins
                botContentHolder.recyclerView.setItemMargins(5, 5, 5, 5);
                JalverexLinearSnapHelper snapHelper = new JalverexLinearSnapHelper();
                snapHelper.attachToRecyclerView(botContentHolder.recyclerView);
                View leftArrow = convertView.findViewById(R.id.bot_content_left_arrow);
                View rightArrow = convertView.findViewById(R.id.bot_content_right_arrow);
                botContentHolder.recyclerView.setArrowIndicators(leftArrow, rightArrow);
                convertView.setTag(botContentHolder);
            }
            else if (obj.getClass() == JalverexPresence.class || obj.getClass() == JalverexChatInfoMessage.class) {
                convertView = inflater.inflate(R.layout.jalverex_chat_status_cell, null);

                statusHolder = new ChatStatusHolder();
                statusHolder.statusTextView = (TextView)convertView.findViewById(R.id.statusTextView);
                statusHolder.circle = convertView.findViewById(R.id.statusCircleView);

                convertView.setTag(statusHolder);
            }
        }
        else if (obj.getClass() == JalverexMessage.class || obj.getClass() == JalverexIsTypingMessage.class) {
            // The cast holds because the list view only recycles a view into a position of the
            // same view type, and getItemViewType groups these classes together.
            messageHolder = (ChatMessageHolder) convertView.getTag();
        }
        else if (obj.getClass() == JalverexAttachment.class) {
            attachmentHolder = (ChatAttachmentHolder) convertView.getTag();
        }
        else if(obj.getClass() == JalverexBotContentMessage.class){
            botContentHolder = (ChatBotContentHolder) convertView.getTag();
        }
        else if (obj.getClass() == JalverexPresence.class || obj.getClass() == JalverexChatInfoMessage.class) {
            statusHolder = (ChatStatusHolder) convertView.getTag();
        }

        TextView textView,baloonTextView, attachmentTextView;
        View circle;
        String text;
        String avatarUrl;

        // The API level selects setBackground on 16 and above, or setBackgroundDrawable below
        // that.
        int currentAPILevel = JalverexUtils.getAndroidVersion();
        // These raw values go straight into layout margins, so they are pixels. Outgoing bubbles
        // get 80 on the left and 4 on the right, and incoming bubbles the reverse.
        int bigMargin = 80;
        int lilMargin = 4;

        //UI binding
        if (obj.getClass() == JalverexMessage.class  || obj.getClass() == JalverexIsTypingMessage.class) {
            // The cast relies on JalverexIsTypingMessage being a JalverexMessage, since both classes
            // reach this branch.
            JalverexMessage message = (JalverexMessage)obj;
            // Messages use their own avatar URL. A typing indicator instead uses the agent found
            // by getAgent at its timestamp, when one is found.
            avatarUrl = message.getAvatarURL();
            if (obj.getClass() == JalverexIsTypingMessage.class) {
                JalverexAgent agent = getAgent(message.timestamp);
                if (agent != null) {
                    avatarUrl = agent.getAvatarURL();
                }
            }

            baloonTextView = messageHolder.baloonTextView;
            avatarView = messageHolder.avatarView;
            receipts = messageHolder.receipts;

            // The existing params are edited in place and set back at the end. Rules are set or
            // cleared in both directions because the view may be recycled from a row of the other
            // direction.
            RelativeLayout.LayoutParams baloonParams = (RelativeLayout.LayoutParams)baloonTextView.getLayoutParams();

            baloonTextView.setText(message.messageText);
            // setTextSize with a plain float is in scaled pixels.
            baloonTextView.setTextSize(18);

            // Plain messages use sans-serif, while typing indicators use the icon font so their
            // text renders as glyphs.
            if (obj.getClass() == JalverexMessage.class) {
                baloonTextView.setTypeface(Typeface.SANS_SERIF);
            }
            else {
                JalverexIconFont.setupTextView(baloonTextView, 18);
            }

            // Email addresses are linked first, then web addresses by the custom pattern below.
            Linkify.addLinks(baloonTextView, Linkify.EMAIL_ADDRESSES);
            //add a link pattern so that it works for urls without
            //the http://, https:// or ftp://
            Pattern httpPattern =
                    Pattern.compile("\\b((?:[a-zA-Z][a-zA-Z0-9+.-]*://[a-zA-Z0-9-]{1,63}(?:\\.[a-zA-Z0-9-]{1,63})*\\.[A-Za-z]{2,4}[-a-zA-Z0-9()@:%_+.~#?&/=]*)|" +
                                    "(?:[a-zA-Z][a-zA-Z0-9+.-]*://[-a-zA-Z0-9()@:%_+.~#?&/=]+)|" +
                                    "(?:www\\.[a-zA-Z0-9-]{1,63}(?:\\.[a-zA-Z0-9-]{1,63})*\\.[A-Za-z]{2,4}[-a-zA-Z0-9()@:%_+.~#?&/=]*)|" +
                                    "(?:[a-zA-Z0-9-]{1,63}(?:\\.[a-zA-Z0-9-]{1,63})*\\.[A-Za-z]{2,4}[-a-zA-Z0-9()@:%_+.~#?&/=]*))\\b");

            // A match with a scheme is its own link target; one without gets http://. The last
            // alternative of the pattern also matches bare domains with no scheme and no www
            // prefix.
            Linkify.addLinks(baloonTextView, httpPattern, "", null, (match, url) -> url.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? url : "http://" + url);

            int arrowDirect;
            if (message.isOutgoing) {
                arrowDirect = 2;    // arrow on the right
                // Outgoing rows never show the agent avatar.
                avatarView.setVisibility(View.GONE);
                baloonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                baloonParams.leftMargin = bigMargin;
                baloonParams.rightMargin = lilMargin;

                /* add receipts */
                if (receipts != null) {
                  // The ticks are hidden first, so they stay hidden when the theme disables them
                  // or resources are unavailable, even on a recycled row.
                  receipts.setVisibility(View.GONE);

                  if (JalverexTheme.isEnabled(JalverexTheme.getMergedTheme().showReceiptsOnChatBubble)) {

                    //and select the images to be shown based on the conditions

                    Drawable ackDrawable = null;
                    //1. check resources are set
                    Resources res = JalverexUtils.getResources();
                    if (res != null) {

                      //2. determine the status of the message

                      boolean isRead = message.isRead();
                      boolean isReceived = message.isReceived();
                      if (isReceived && !isRead) {
                        ackDrawable = res.getDrawable(R.drawable.tick_received);
                      } else if (isRead) {
                        if (JalverexTheme.isEnabled(JalverexTheme.getMergedTheme().showReadReceiptOnChatBubble)) {
                          ackDrawable = res.getDrawable(R.drawable.tick_read);
                        } else {
                          ackDrawable = res.getDrawable(R.drawable.tick_received);
                        }
                      } else {
                        ackDrawable = res.getDrawable(R.drawable.tick_sent);
                      }

                      receipts.setImageDrawable(ackDrawable);
                      receipts.setVisibility(View.VISIBLE);
                    }
                  }
                }
            }
            else {
              arrowDirect = 0;    // arrow on the left
                // A verb of 0 removes ALIGN_PARENT_RIGHT left over from a recycled outgoing row.
                baloonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                avatarView.setVisibility(View.VISIBLE);
                // The default and error images are set before the URL, so they apply to this load.
                avatarView.setDefaultImageResId(R.drawable.agent_default_avatar);
                avatarView.setErrorImageResId(R.drawable.agent_default_avatar);
                avatarView.setImageUrl(avatarUrl, JalverexAPIManager.manager().getNetworkImageLoader());

                baloonParams.leftMargin = lilMargin;
                baloonParams.rightMargin = bigMargin;

                /* hide receipts */
                if (receipts != null) {
                  receipts.setVisibility(View.GONE);
                }
            }

            baloonTextView.setLayoutParams(baloonParams);
            // Each bind draws a new bubble, with its arrow side taken from arrowDirect and its
            // corner radius from the theme.
            JalverexBaloonDrawable baloonBubble = new JalverexBaloonDrawable(arrowDirect, 9, 4);
            baloonBubble.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);

            if (message.isOutgoing) {
                // The link colour equals the text colour, so links inside a bubble stand out only
                // by their underline.
                baloonBubble.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));
                baloonTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
                baloonTextView.setLinkTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
            }
            else {
                baloonBubble.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
                baloonTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
                baloonTextView.setLinkTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
            }

            if (currentAPILevel>=16) {
                baloonTextView.setBackground(baloonBubble);
            }
            else {
                baloonTextView.setBackgroundDrawable(baloonBubble);
            }
        }
        else if (obj.getClass() == JalverexPresence.class) {
            JalverexPresence presence = (JalverexPresence)obj;

            JalverexAgent theAgent = presence.agent;
            // For a GONE presence, the name shown comes from the current contact's agent, not from
            // the presence.
            if (presence.type == JalverexPresence.GONE) {
                theAgent = JalverexCore.getContact() != null ? JalverexCore.getContact().getAgent() : null;
            }

            // Info rows share this status cell and hide the circle, so presence rows must set it
            // visible again.
            textView = statusHolder.statusTextView;
            circle = statusHolder.circle;
            textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

            // The text is built as agentString, name and online or offline text joined by spaces.
            // A null name yields two adjacent spaces, and with no agent the name part is left out.
            String agentText = JalverexLocalizationManager.manager().getLocalizedString("agent_online");
            String agentString = JalverexLocalizationManager.manager().getLocalizedString("agent");

            Drawable circleDrawable = JalverexCore.getContext().getResources().getDrawable(R.drawable.jalverex_chat_online_circle);

            if (presence.type==JalverexPresence.GONE) {
                agentText = JalverexLocalizationManager.manager().getLocalizedString("agent_offline");
                circleDrawable = JalverexCore.getContext().getResources().getDrawable(R.drawable.jalverex_chat_offline_circle);
            }

            if (theAgent!=null) {
                String agName = theAgent.name;
                if (agName == null) {
                    agName = "";
                }
                text = agentString + " " + agName + " " + agentText;
            }
            else {
                text = agentString + " " + agentText;
            }

            if (currentAPILevel>=16) {
                circle.setBackground(circleDrawable);
            }
            else {
                circle.setBackgroundDrawable(circleDrawable);
            }

            circle.setVisibility(View.VISIBLE);

            textView.setText(text);
            // This later gravity call replaces the CENTER_VERTICAL|LEFT set above.
            textView.setGravity(Gravity.LEFT);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTypeface(Typeface.SANS_SERIF);
            textView.setTextSize(18);
            textView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatStatusTextColor));
        }
        else if (obj.getClass() == JalverexChatInfoMessage.class) {
            // Info rows show centred text only, in the theme's status colour.
            JalverexChatInfoMessage info = (JalverexChatInfoMessage)obj;

            textView = statusHolder.statusTextView;
            circle = statusHolder.circle;

            //hide the circle
            circle.setVisibility(View.GONE);

            //show the text
            text = info.messageText;

            textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            textView.setTextSize(18);
            textView.setText(text);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatStatusTextColor));
        }else if (obj.getClass() == JalverexBotContentMessage.class){
            // Each bind creates a new content adapter and layout manager. The manager gets the
            // row's measured width from its last layout pass, along with the card content.
            JalverexBotContentMessage botContentMessage = (JalverexBotContentMessage)obj;

            JalverexRecyclerView recyclerView = botContentHolder.recyclerView;
            BotContentMessageAdapter adapter = new BotContentMessageAdapter(botContentMessage);
            recyclerView.setAdapter(adapter);
            //measure the padding
            JalverexRecyclerLinearLayoutManager layoutManager = new JalverexRecyclerLinearLayoutManager(context, convertView.getMeasuredWidth(), botContentMessage.getContent());
            recyclerView.setLayoutManager(layoutManager);
        }
        else if (obj.getClass() == JalverexAttachment.class) {
            // Every state shown below is reset first: progress and retry hidden, full opacity and
            // the default image. The URL is also cleared, so a recycled row does not keep the
            // previous image.
            JalverexAttachment attachment = (JalverexAttachment)obj;

            avatarUrl = attachment.getAvatarURL();

            CustomNetworkImageView attachmentView = attachmentHolder.attachmentView;
            RelativeLayout attachmentViewContainter = attachmentHolder.attachmentViewContainer;
            avatarView = attachmentHolder.avatarView;
            avatarView.setBackgroundColor(Color.TRANSPARENT);

            ProgressBar progress = attachmentHolder.attachmentProgressBar;
            progress.setVisibility(View.GONE);

            TextView buttonRetry = attachmentHolder.attachmentTxtViewRetry;
            buttonRetry.setVisibility(View.GONE);

            // The retry control is an icon-font alert glyph, drawn in white on the theme's red.
            JalverexIconFont.setupTextView(buttonRetry, 20, JalverexTheme.jalverexRed(), JalverexIconFont.JalverexFontValues.IconAlert, true, Color.WHITE);
            buttonRetry.setGravity(Gravity.CENTER);

            // Margins and alignment go on the container that wraps the image, not on the image
            // itself.
            RelativeLayout.LayoutParams baloonParams = (RelativeLayout.LayoutParams)attachmentViewContainter.getLayoutParams();

            attachmentView.setVisibility(View.VISIBLE);
            attachmentView.setDefaultImageResId(R.drawable.vvc_default_attachment);
            attachmentView.setImageUrl(null, JalverexAPIManager.manager().getNetworkImageLoader());

            attachmentView.setCropToPadding(true);
            attachmentView.setAlpha(1f);
            attachmentView.setBackgroundColor(Color.TRANSPARENT);

            // pending upload
            if (attachment.attachmentStatus == 1) {
                // Both pending and failed states dim the image to half opacity.
                progress.setVisibility(View.VISIBLE);
                attachmentView.setAlpha(0.5f);
            }

            // failed upload, offer a retry
            if (attachment.attachmentStatus == 2) {
                buttonRetry.setVisibility(View.VISIBLE);
                attachmentView.setAlpha(0.5f);
            }

            // image attachment
            if (attachment.attachmentType == 1) {
                // loading and display of the placeholder
                attachmentView.setBackgroundColor(Color.WHITE);

                boolean download = true;
                if (download) {
                    attachmentView.setImageUrl(attachment.url, JalverexAPIManager.manager().getNetworkImageLoader());
                }
            }

            // show attachment description or filename
            attachmentTextView = attachmentHolder.attachmentTextView;
            // The description is preferred, with the filename as fallback. When both are null, the
            // text view is left unchanged.
            text = attachment.description;

            if (text == null) {
                text = attachment.filename;
            }

            if (text != null) {
                attachmentTextView.setText(text);
                attachmentTextView.setTextSize(18);
                attachmentTextView.setTypeface(Typeface.SANS_SERIF);
                if (attachment.isOutgoing) {
                    attachmentTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
                }
                else {
                    attachmentTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
                }
            }

            // Receipt ticks follow the same rules as for text messages.
            receipts = attachmentHolder.receipts;

            int arrowDirect;
            if (attachment.isOutgoing) {
                arrowDirect = 2;    // arrow on the right
                avatarView.setVisibility(View.GONE);
                baloonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                baloonParams.leftMargin = bigMargin;
                baloonParams.rightMargin = lilMargin;

              /* add receipts */
                if (receipts != null) {
                    receipts.setVisibility(View.GONE);

                    if (JalverexTheme.isEnabled(JalverexTheme.getMergedTheme().showReceiptsOnChatBubble)) {

                    //and select the images to be shown based on the conditions

                    Drawable ackDrawable = null;
                    //1. check resources are set
                    Resources res = JalverexUtils.getResources();
                    if (res != null) {

                        //2. determine the status of the message

                        boolean isRead = attachment.isRead();
                        boolean isReceived = attachment.isReceived();
                        if (isReceived && !isRead) {
                            ackDrawable = res.getDrawable(R.drawable.tick_received);
                        } else if (isRead) {
                            if (JalverexTheme.isEnabled(JalverexTheme.getMergedTheme().showReadReceiptOnChatBubble)) {
                                ackDrawable = res.getDrawable(R.drawable.tick_read);
                            } else {
                                ackDrawable = res.getDrawable(R.drawable.tick_received);
                            }
                        } else {
                            ackDrawable = res.getDrawable(R.drawable.tick_sent);
                        }

                        receipts.setImageDrawable(ackDrawable);
                        receipts.setVisibility(View.VISIBLE);
                    }
                  }
                }

            }
            else {
                arrowDirect = 0;    // arrow on the left
                baloonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setDefaultImageResId(R.drawable.agent_default_avatar);
                avatarView.setErrorImageResId(R.drawable.agent_default_avatar);
                avatarView.setImageUrl(avatarUrl, JalverexAPIManager.manager().getNetworkImageLoader());
                
                baloonParams.leftMargin = lilMargin;
                baloonParams.rightMargin = bigMargin;
                
                /* hide receipts */
                if (receipts != null) {
                    receipts.setVisibility(View.GONE);
                }
            }
            
            // The bubble becomes the background of the container. Attachments set only the bubble
            // colour here, and their text colour was set above.
            attachmentViewContainter.setLayoutParams(baloonParams);
            JalverexBaloonDrawable baloonBubble = new JalverexBaloonDrawable(arrowDirect, 9, 4);
            baloonBubble.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);

            if (attachment.isOutgoing) {
                baloonBubble.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));
            }
            else {
                baloonBubble.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
            }
            
            if (currentAPILevel>=16) {
                attachmentViewContainter.setBackground(baloonBubble);
            }
            else {
                attachmentViewContainter.setBackgroundDrawable(baloonBubble);
            }
        }

        // The recycled or newly inflated view is returned after binding.
        return convertView;
    }
}
