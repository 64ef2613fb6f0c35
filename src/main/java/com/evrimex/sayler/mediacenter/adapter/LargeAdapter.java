/*
 * Builds the large-icon grid cells for a FileItem list. The constructor passes the large width and
 * height dimensions to ParentAdapter. getView inflates a cell once, caches its child views in an
 * ItemHolder stored as the view tag, and refills them for each position. ParentAdapter's addViews
 * finishes the cell.
 */
package com.evrimex.sayler.mediacenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

public class LargeAdapter extends ParentAdapter
{
	public LargeAdapter(Context context, ArrayList<FileItem> data, String url)
	{
		super(context, data, url, R.dimen.large_width, R.dimen.large_height);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result=convertView;
		ItemHolder holder;
		// A recycled convertView already carries its ItemHolder in the tag, so only new cells are
		// inflated and searched.
		if (result==null)
		{
			result=inflate(R.layout.gridview_item_large, parent);
	        holder=new ItemHolder();
	        holder.image=(ImageView)result.findViewById(R.id.gridview_item_large_icon);
	        holder.label=(TextView)result.findViewById(R.id.gridview_item_large_title);
	        holder.checkbox=(CheckBox)result.findViewById(R.id.gridview_item_large_checkbox);
	        result.setTag(holder);
		}
		else
			holder=(ItemHolder)result.getTag();
		FileItem item=(FileItem)getItem(position);
        holder.label.setText(item.getTitle());
        setCheckbox(holder.checkbox, item.isChecked());
		// The two trailing nulls fill addViews slots that this layout does not provide.
		addViews(position, item, holder.image, holder.label, null, null);
		return result;
	}

    /**
     * Caches the cell's child views so recycled cells skip findViewById.
     */
    static class ItemHolder
    {
    	ImageView image;
        TextView label;
        CheckBox checkbox;
    }
}
