/*
 * Lists contacts for an invite screen, each row with a checkbox, name, email and a circular photo
 * or a placeholder. Two lists back it. users is the list handed to ArrayAdapter and rewritten in
 * place by filter. usersSearch is the full copy that filter draws from. Selections live in a map
 * keyed by contact id, so they survive filtering, and getAllSelectedEmail turns them into an array
 * of emails.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.ixtevio.kwiltkit.views.ItemSearchListener;
import com.ixtevio.sample.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class InviteContactAdapter extends ArrayAdapter<ContactItem> {
    /**
     * The same list object given to ArrayAdapter, so clearing or adding to it changes the rows
     * shown; the caller's list is changed too.
     */
    private ArrayList<ContactItem> users;
    /**
     * Full unfiltered set of contacts, copied at construction; filter always searches this, never
     * the shown list.
     */
    private ArrayList<ContactItem> usersSearch;
    /**
     * Keyed by contact id, so two contacts sharing an id count as one selection.
     */
    private HashMap<String, ContactItem> selectedItems = new HashMap<>();
    private ItemSearchListener itemSearchListener;

    public InviteContactAdapter(Context context, ArrayList<ContactItem> users, ItemSearchListener itemSearchListener) {
        super(context, 0, users);
        this.users = users;
        this.itemSearchListener = itemSearchListener;
        this.usersSearch = new ArrayList<>();
        usersSearch.addAll(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ContactItem item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_cell, parent, false);
        }
        // Lookup view for data population
        TextView name = convertView.findViewById(R.id.item);
        name.setText(item.name);

        TextView email = convertView.findViewById(R.id.textView1);
        email.setText(item.email);

        CheckBox cb = convertView.findViewById(R.id.contactSelected);
        // The checkbox is set on every bind, because a recycled row may still show the previous
        // contact's state.
        if (selectedItems.get(item.id) == null) {
            cb.setChecked(false);
        } else {
            cb.setChecked(true);
        }
        final ImageView imageView = convertView.findViewById(ly.kite.R.id.icon);
        if (item.photo_uri != null) {
            // Requests a center-cropped bitmap that is not hardware-backed; the listener then
            // wraps it in a circular drawable.
            RequestOptions requestOptions = new RequestOptions()
                    .disallowHardwareConfig()
                    .centerCrop();

            Glide.with(getContext())
                .asBitmap()
                .load(item.photo_uri)
                .apply(requestOptions)
                .listener(new RequestListener<Bitmap>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its usual failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        RoundedBitmapDrawable rBitmap = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        rBitmap.setCircular(true);
                        imageView.setImageDrawable(rBitmap);
                        // Returning true tells Glide the resource is handled, so the circular
                        // drawable set just above is not replaced with the plain bitmap.
                        return true;
                    }
                })
                .into(imageView);
        } else {
            // Clearing cancels any pending load on a recycled view, so a late photo for an earlier
            // contact cannot replace the placeholder.
            Glide.with(getContext()).clear(imageView);
            imageView.setImageResource(R.drawable.account_circle);
        }
        return convertView;
    }

    public void filter(String charText) {
        // Matching is a case-insensitive substring test, first on the name and then on the email;
        // for example, "An" becomes "an" and matches the name "Joanna".
        charText = charText.toLowerCase(Locale.getDefault());
        users.clear();
        if (charText.length() == 0) {
            // An empty query restores every contact from the full copy.
            users.addAll(usersSearch);
        } else {
            for (ContactItem item : usersSearch) {
                if (charText.length() != 0 && item.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    users.add(item);
                } else if (charText.length() != 0 && item.email.toLowerCase(Locale.getDefault()).contains(charText)) {
                    users.add(item);
                }
            }
        }

        // Tells the listener whether at least one contact matched.
        if (users.size() > 0) {
            itemSearchListener.SearchFinish(true);
        } else {
            itemSearchListener.SearchFinish(false);
        }
        notifyDataSetChanged();
    }

    public void selectItem(int pos){
        ContactItem item = getItem(pos);
        // Toggles the contact at this shown position: it is added if absent and removed if
        // present.
        if (selectedItems.get(item.id) == null){
            selectedItems.put(item.id, item);
        }
        else{
            selectedItems.remove(item.id);
        }
    }

    public void selectAll(){
        // Clearing first drops selections hidden by the current filter, because the loop below
        // only walks the rows now shown.
        clearAll();
        for (int i=0; i< getCount(); i++){
            ContactItem item = getItem(i);
            selectedItems.put(item.id, item);
        }
    }

    public void clearAll(){
        // A new map replaces the old one; checkboxes follow it only when getView next runs.
        selectedItems = new HashMap<>();
    }

    public void initializeUsers(ArrayList<ContactItem> items) {
        // Appends to the shown list but makes these items alone the search source.
        users.addAll(items);
        usersSearch = new ArrayList<>();
        usersSearch.addAll(items);
        notifyDataSetChanged();
    }

    public String[] getAllSelectedEmail(){
        ArrayList<String> emails = new ArrayList<>();

        for (ContactItem item : selectedItems.values()){
            emails.add(item.email);
        }

        // Emails come out in HashMap iteration order, not list order.
        return emails.toArray(new String[emails.size()]);
    }
}
