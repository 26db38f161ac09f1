/*
 * Feeds the horizontal strip of selected invitations, binding each entry's name and Picasso-loaded
 * icon. Tapping an item flips its selected flag and reports it through the callback. The owning
 * dialog then calls changeSelectedInvitation, which appends a selected entry or removes a
 * deselected one by ID and refreshes the whole strip.
 */
package jp.jalbevia.common.android.plugin.invitation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import jp.jalbevia.common.android.util.ResourceUtil;

public class SelectedInvitationAdapter extends RecyclerView.Adapter<SelectedInvitationAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView nameTextView;
        ImageView iconImageView;

        public ViewHolder(View view) {
            super(view);
            rootView = view.findViewById(ResourceUtil.getViewID("root_view"));
            nameTextView = view.findViewById(ResourceUtil.getViewID("name_text_view"));
            iconImageView = view.findViewById(ResourceUtil.getViewID("icon_image_view"));
        }
    }

    /**
     * Static, so it is shared by all instances, and each new adapter replaces the context that
     * every instance uses for inflating and loading images.
     */
    private static Context sContext;

    private int layoutID;

    /**
     * The caller's list, which add and remove change directly.
     */
    private List<InvitationData> list;

    private SelectedInvitationAdapterCallback callback;

    public interface SelectedInvitationAdapterCallback {
        public void onClickView(InvitationData data);
    }

    public SelectedInvitationAdapter(Context context, int layoutID, List<InvitationData> list, SelectedInvitationAdapterCallback callback) {
        sContext = context;
        this.layoutID = layoutID;
        this.list = list;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(sContext).inflate(layoutID, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final InvitationData data = list.get(position);

        setUserData(holder, data);

        // すべてのViewにクリックしたリスナーを設定
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an item in the strip this normally clears the selection, so when the dialog
                // passes the entry back to changeSelectedInvitation it is removed.
                data.setIsSelected(!data.isSelected());
                callback.onClickView(data);
            }
        });
    }

    private void setUserData(ViewHolder viewHolder, InvitationData data) {
        setUserName(viewHolder, data);
        setUserIcon(viewHolder, data);
    }

    private void setUserName(ViewHolder holder, InvitationData data) {
        holder.nameTextView.setText(data.getName());
    }

    private void setUserIcon(ViewHolder holder, InvitationData data) {
        Picasso.with(sContext).load(data.getUserIconURL()).into(holder.iconImageView);
    }

    /**
     * Branches on the flag's current value, so it must be called after the flag has been flipped;
     * notifyDataSetChanged rebinds every item.
     */
    public void changeSelectedInvitation(InvitationData data) {
        if (data.isSelected()) {
            add(data);
        } else {
            remove(data);
        }

        notifyDataSetChanged();
    }

    private void add(InvitationData addData) {
        list.add(addData);
    }

    private void remove(InvitationData removeData) {
        for (InvitationData data: list){
            // Matches by ID rather than by reference. The loop returns right after the first
            // removal because going on with the for-each after list.remove risks
            // ConcurrentModificationException.
            if (data.getID() == removeData.getID()) {
                list.remove(data);
                return;
            }
        }
    }
}
