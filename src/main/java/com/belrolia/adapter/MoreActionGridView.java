/*
 * Adapts a list of SettingToggleAction items into grid cells. Each cell shows the action's icon,
 * drawn for the given WidgetTheme, and its label, colored by whether the action is currently
 * active. getView inflates a new cell only when no recycled view is offered, and otherwise
 * recovers the ViewHolder stored in the view's tag. It then binds the item at the requested
 * position.
 */
package com.belrolia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.librarywidget.R;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.WidgetTheme;

import java.util.List;

public class MoreActionGridView extends ArrayAdapter<SettingToggleAction> {
    private LayoutInflater mLayoutInflater;
    /**
     * Reassigned on every getView call, so it only ever refers to the most recently bound cell.
     */
    ViewHolder holder;
    private WidgetTheme widgetTheme;

    /**
     * The theme is kept for the adapter's lifetime and applied to every cell's icon and text
     * color.
     */
    public MoreActionGridView(Context context, List<SettingToggleAction> toggleActions,WidgetTheme widgetTheme) {
        super(context, 0, toggleActions);
        this.mLayoutInflater = LayoutInflater.from(context);
        this.widgetTheme=widgetTheme;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(R.layout.item_action,
                    null);
            this.holder = new ViewHolder(convertView);
        } else {
            // Every view inflated here had its ViewHolder set as tag in the holder's constructor,
            // which is what makes this cast hold for recycled cells.
            this.holder = (ViewHolder) convertView.getTag();
        }
        this.holder.bind(getItem(position));
        return this.holder.mViews;
    }

    class ViewHolder {
        View mViews;
        ImageView mIV_Action_MoreToggelAction;
        TextView mTV_NameAction_MoreToggleAction;

        public ViewHolder(View mViews) {
            this.mViews = mViews;
            this.mIV_Action_MoreToggelAction = (ImageView) this.mViews
                    .findViewById(R.id.iv_action_MoreActionActivity);
            this.mTV_NameAction_MoreToggleAction = (TextView) this.mViews
                    .findViewById(R.id.tv_NameAction_MoreActionActivity);
            // Storing the holder in the tag lets later getView calls skip the findViewById lookups
            // for recycled cells.
            this.mViews.setTag(this);
        }

        @SuppressWarnings("deprecation")
        public void bind(SettingToggleAction toggleAction) {
            this.mIV_Action_MoreToggelAction.setImageDrawable(toggleAction
                    .getDrawable(getContext(),widgetTheme));
            this.mTV_NameAction_MoreToggleAction.setText(toggleAction
                    .getLabel(getContext()));
			// Active actions get the theme's color_enable and inactive ones color_disable, so the
			// label color reflects the live state at bind time.
			this.mTV_NameAction_MoreToggleAction
					.setTextColor(toggleAction.isActive(getContext())?widgetTheme.color_enable:widgetTheme.color_disable);
        }
    }
}
