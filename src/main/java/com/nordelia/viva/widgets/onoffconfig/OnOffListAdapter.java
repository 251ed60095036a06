/*
 * Shows OnOffItem rows with a label, a type icon and a checkbox, and caps the number of checked
 * items at five. Ticking the checkbox goes through onCheckedChanged, and tapping the label or icon
 * goes through onClick. Both update the checked flag on the OnOffItem stored as the tapped view's
 * tag. The adapter keeps the caller's list, so those flag changes are visible to whoever holds it.
 */
package com.nordelia.viva.widgets.onoffconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telekomaustria.smart.home.R;

import java.util.List;

public class OnOffListAdapter extends ArrayAdapter<OnOffItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final Context context;
    /**
     * The same list given to the superclass; countChecked scans all of it on each toggle.
     */
    private final List<OnOffItem> items;

    static class ViewHolder {
        protected TextView label;
        protected CheckBox checkBox;
        protected ImageView icon;
    }

    public OnOffListAdapter(Context context, List<OnOffItem> items) {
        super(context, R.layout.viva_on_off_list_item, items);
        this.context = context;
        this.items = items;
    }

    private int countChecked() {
        int counter = 0;
        for (OnOffItem item : items) {
            if (item.isChecked()) {
                ++counter;
            }
        }
        return counter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows get a holder and listeners once; recycled rows only have their tags pointed at
        // the item for this position, so the listeners act on the right item.
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.viva_on_off_list_item, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.label);
            viewHolder.label.setOnClickListener(OnOffListAdapter.this);
            viewHolder.label.setTag(items.get(position));
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.controlIcon);
            viewHolder.icon.setOnClickListener(OnOffListAdapter.this);
            viewHolder.icon.setTag(items.get(position));
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
            viewHolder.checkBox.setOnCheckedChangeListener(OnOffListAdapter.this);
            viewHolder.checkBox.setTag(items.get(position));
            convertView.setTag(viewHolder);
        } else {
            // rebind the tags to the current item
            ((ViewHolder) convertView.getTag()).checkBox.setTag(items.get(position));
            ((ViewHolder) convertView.getTag()).label.setTag(items.get(position));
            ((ViewHolder) convertView.getTag()).icon.setTag(items.get(position));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.label.setText(items.get(position).getLabel());
        // The listener is detached while the stored state is applied, so binding a recycled row
        // neither changes an item nor triggers the limit toast.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(items.get(position).isChecked());
        holder.checkBox.setOnCheckedChangeListener(OnOffListAdapter.this);

        // Light is the default icon for any type not matched below.
        int resId = R.drawable.light_on;
        switch (items.get(position).getType()) {
            case ON_OFF_LIGHT:
                resId = R.drawable.light_on;
                break;
            case PRESET:
                resId = R.drawable.preset;
                break;
            case ON_OFF:
                resId = R.drawable.onoff;
                break;
            case LOCK:
                resId = R.drawable.lock;
                break;
            case SMART_LIGHT:
                resId = R.drawable.light_on;
                break;
        }
        holder.icon.setImageResource(resId);

        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A new check is refused when five items are already checked, e.g. ticking a sixth box is
        // reverted. The revert fires this listener again with false, which stores false on the
        // same item.
        if (isChecked && countChecked() >= 5) {
            // show a message
            buttonView.setChecked(false);
            Toast.makeText(context, R.string.viva_on_off_strip_widget_max_items, Toast.LENGTH_SHORT).show();
            return;
        }
        ((OnOffItem) buttonView.getTag()).setChecked(buttonView.isChecked());
    }

    @Override
    public void onClick(View view) {
        // The tag is the row's item; unchecking is always allowed, and checking follows the same
        // five-item limit as the checkbox.
        OnOffItem item = (OnOffItem) view.getTag();
        // check limit
        if (!item.isChecked() && countChecked() >= 5) {
            // show a message
            Toast.makeText(context, R.string.viva_on_off_strip_widget_max_items, Toast.LENGTH_SHORT).show();
            return;
        }
        // inverse check value
        item.setChecked(!item.isChecked());
        // refresh the list
        notifyDataSetChanged();
    }
}
