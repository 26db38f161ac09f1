/*
 * Shows each invitation entry as a list row with its name, an optional description, an icon loaded
 * by Picasso and a checkbox that mirrors the entry's selected flag. A tap on the row or on the
 * checkbox flips that flag on the InvitationData itself, updates the checkbox and reports the
 * entry through InvitationAdapterCallback. setSearchText stores a filter string and refreshes the
 * list. getView then hides rows whose name does not contain it, so the adapter's item count never
 * changes.
 */
package jp.jalbevia.common.android.plugin.invitation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.jalbevia.common.android.util.ResourceUtil;
import jp.jalbevia.common.android.util.Util;

public class InvitationAdapter extends ArrayAdapter<InvitationData> {

    private Context context;

    private int layoutID;

    /**
     * Substring filter read by getView; while Util.isEmpty reports it empty, every row is shown.
     */
    private String searchText;

    /**
     * Notified after each selection toggle; it may be null, which changeSelectState checks.
     */
    private InvitationAdapterCallback callback;

    public interface InvitationAdapterCallback {
        public void onClickView(InvitationData data);
    }

    @SuppressLint("UseSparseArrays")
    public InvitationAdapter(Context context, int resource, List<InvitationData> objects, InvitationAdapterCallback callback) {
        super(context, resource, objects);

        this.context = context;
        this.layoutID = resource;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already holds its ViewHolder in its tag, so the findViewById lookups run
        // only once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutID, null);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final InvitationData data = getItem(position);

        setUserData(holder, data);

        // すべてのViewにクリックしたリスナーを設定
        final ViewHolder finalHolder = holder;
        // Listeners are set again on every bind because a recycled row may now show a different
        // entry; each listener captures this call's holder and data.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectState(finalHolder,  data);
            }
        });

        // The CheckBox flips its own checked state before this listener runs, and
        // changeSelectState then sets it to the toggled model value, so the two agree.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectState(finalHolder,  data);
            }
        });

        // 検索対象以外の場合にはViewを非表示にする
        if (Util.isEmpty(searchText)) {
            holder.rootView.setVisibility(View.VISIBLE);
        } else {
            // The match is a case-sensitive substring test: with search "ro", "Taro" stays visible
            // and "Rob" is hidden.
            holder.rootView.setVisibility(data.getName().indexOf(searchText) == -1 ? View.GONE : View.VISIBLE);
        }

        return convertView;
    }

    private class ViewHolder {
        View rootView;
        TextView nameTextView;
        TextView descriptionTextView;
        ImageView iconImageView;
        CheckBox checkBox;

        private ViewHolder(View view) {
            rootView = view.findViewById(ResourceUtil.getViewID("root_view"));
            nameTextView = view.findViewById(ResourceUtil.getViewID("name_text_view"));
            descriptionTextView = view.findViewById(ResourceUtil.getViewID("description_text_view"));
            iconImageView = view.findViewById(ResourceUtil.getViewID("icon_image_view"));
            checkBox = view.findViewById(ResourceUtil.getViewID("check_box"));
        }
    }

    private void setUserData(ViewHolder holder, InvitationData data) {
        setName(holder, data);
        setDescription(holder, data);
        setUserIcon(holder, data);
        setCheckBox(holder, data);
    }

    private void setName(ViewHolder holder, InvitationData data) {
        holder.nameTextView.setText(data.getName());
    }

    private void setDescription(ViewHolder holder, InvitationData data) {
        String discription = data.getDescription();

        // The line collapses with GONE when the description is empty, and the text is reset so a
        // recycled row does not keep another entry's description.
        holder.descriptionTextView.setVisibility(Util.isEmpty(discription) ? View.GONE : View.VISIBLE);
        holder.descriptionTextView.setText(Util.isEmpty(discription) ? "" : discription);
    }

    private void setUserIcon(ViewHolder holder, InvitationData data) {
        Picasso.with(context).load(data.getUserIconURL()).into(holder.iconImageView);
    }

    private void setCheckBox(ViewHolder holder, InvitationData data) {
        changeCheckBox(holder, data.isSelected());
    }

    /**
     * The model flag changes first, so both the checkbox and the callback see the new value.
     */
    protected void changeSelectState(ViewHolder holder, InvitationData data) {
        data.setIsSelected(!data.isSelected());
        changeCheckBox(holder, data.isSelected());
        if (callback != null) {
            callback.onClickView(data);
        }
    }

    private void changeCheckBox(ViewHolder holder, boolean isSelected) {
        holder.checkBox.setChecked(isSelected);
    }

    /**
     * notifyDataSetChanged makes the ListView rebind its rows through getView, which applies the
     * new filter.
     */
    public void setSearchText(String text) {
        searchText = text;
        super.notifyDataSetChanged();
    }
}
