/*
 * Feeds a RecyclerView with the elements of one bot content message, showing button kinds as
 * quick-reply buttons and generic element kinds as cards. setContentMessage, which the constructor
 * also calls, takes the template's element list. getItemViewType maps each element's class to one
 * of two view type codes, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * casts the element at the same position and passes it to its holder.
 */
package com.jalverex.sdk.model.bot.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;
import com.jalverex.sdk.model.cellholders.recyclerview.bot.ChatBotButtonHolder;
import com.jalverex.sdk.model.cellholders.recyclerview.bot.ChatBotTemplateGenericCardHolder;

import java.util.ArrayList;

public class BotContentMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so the count is zero until a content message with a template is set.
     */
    private ArrayList elements = new ArrayList();
    public JalverexBotContentMessage contentMessage = null;

    /**
     * The codes 1 and 2 differ from 0, the value RecyclerView.Adapter.getItemViewType returns by
     * default.
     */
    private static int VIEW_TYPE_QUICK_REPLIES = 1;
    private static int VIEW_TYPE_TEMPLATE_GENERIC = 2;

    public BotContentMessageAdapter(JalverexBotContentMessage contentMessage) {
        super();

        this.setContentMessage(contentMessage);
    }

    @Override
    public int getItemViewType(int position) {
        // Only JalverexBotButtonKind and JalverexBotGenericElementKind map to the view types handled
        // here; any other element falls through to the default type.
        Object elem = elements.get(position);

        if (elem != null) {
            if (elem instanceof  JalverexBotButtonKind) {
                return VIEW_TYPE_QUICK_REPLIES;
            } else if ( elem instanceof JalverexBotGenericElementKind) {
                return VIEW_TYPE_TEMPLATE_GENERIC;
            }
        }

        return super.getItemViewType(position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_QUICK_REPLIES) {

            // The layout is inflated with a null parent, so it is not attached to the list here.
            View view = layoutInflater.inflate(R.layout.jalverex_chat_bot_button, null);
            return new ChatBotButtonHolder(view);
        } else if (viewType == VIEW_TYPE_TEMPLATE_GENERIC) {
            View view = layoutInflater.inflate(R.layout.jalverex_chat_bot_template_generic_card, null);
            return new ChatBotTemplateGenericCardHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object elem = elements.get(position);

        // Dispatch uses the holder's view type, which was derived from this same element's class,
        // so each cast matches the element.
        if (holder.getItemViewType() == VIEW_TYPE_QUICK_REPLIES) {
            ChatBotButtonHolder theHolder = (ChatBotButtonHolder)holder;

            theHolder.setButtonDescriptor((JalverexBotButtonKind) elem);
        }

        if (holder.getItemViewType() == VIEW_TYPE_TEMPLATE_GENERIC) {

            ChatBotTemplateGenericCardHolder theHolder = (ChatBotTemplateGenericCardHolder)holder;
            theHolder.setElement((JalverexBotGenericElementKind) elem);
        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null element list.
        return elements != null ? elements.size(): 0;
    }


    public void setContentMessage(JalverexBotContentMessage contentMessage) {

        this.contentMessage = contentMessage;

        // A null message or missing template updates contentMessage but leaves the previous
        // element list in place.
        if (contentMessage != null && contentMessage.getContent() != null) {

            this.elements = this.contentMessage.getContent().getElements();

        }
    }
}
