/*
 * Supplies the skin grid's cells from SkinManager's item list. Each cell shows a thumbnail, a
 * title and a status badge. The list is read in the constructor and again in refreshItems, and
 * notifyDataSetChanged must follow for the grid to redraw. A missing thumbnail shows a default
 * background and asks SkinManager to download that position's thumbnail. The badge marks the
 * selected skin, marks skins not yet downloaded, and is hidden for other downloaded skins.
 */
package com.qm.browser.skin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qm.browser.R;

import java.util.List;
import java.util.Locale;

public class SkinGridAdapter extends BaseAdapter {
	private List<SkinItem> items= null;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Shared by every getView call and reassigned each time, so it points only to the cell
	 * currently being bound.
	 */
	private ViewHolder holder;
	/**
	 * Captured once at construction; a locale change takes effect only for a new adapter.
	 */
	private String language = Locale.getDefault().getLanguage().toLowerCase();

	public SkinGridAdapter(Context context) {
		this.context = context;
		// 这里获取一个LayoutInflater实例，通过它可以把指定的XML文件加载成一个View对象
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = SkinManager.getInstance().getSkinItems();
	}
	public void refreshItems() {
		this.items = SkinManager.getInstance().getSkinItems();
	}
	//重写父类BaseAdapter的方法
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; callers use the position with SkinManager instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//View 对象的更新，View对象的布局填充
		//判断convertView是否为空，
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.skinmanager_grigview_item,
					null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.skin_gridview_item_img);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.skin_gridview_item_text);
			holder.chooseView = (ImageView) convertView
					.findViewById(R.id.skin_gridview_item_choose);
			//设置标签 
			convertView.setTag(holder);
		} else {
			//从视图中获取convertView的标签,即将它赋值给我们的holder
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			BitmapDrawable bitmapDrawable = items.get(position).getDrawable();//获取每一项的bitmaDrawable值
			if (bitmapDrawable == null) {
				//如果获取的bitmap为空则设置一个默认的背景
				holder.imageView
					.setBackgroundResource(R.drawable.skin_listitem_default_bg);
				// Requested on every bind while the drawable is still null; the picture appears
				// after SkinManager refreshes the grid.
				SkinManager.getInstance().startThumbnailDownload(position);
			} else {
				holder.imageView.setBackgroundDrawable(bitmapDrawable);
			}
			//选中皮肤状态判断
			if (position == SkinManager.getInstance().getSelectedIndex()) {
				holder.chooseView.setVisibility(View.VISIBLE);
				holder.chooseView
						.setBackgroundResource(R.drawable.skin_listitem_choose);
			} else {//未选中皮肤上的状态判断，是否已下载；
				if (items.get(position).isDownloaded()) {
					holder.chooseView.setVisibility(View.GONE);
				} else {
					holder.chooseView.setVisibility(View.VISIBLE);
					holder.chooseView
							.setBackgroundResource(R.drawable.skin_listitem_undownload);
				}
			}

			// Chinese locales show the stored name; other locales show "Default" for position 0
			// and the English label plus the position, for example "<label> 3".
			if (language.equals("zh")) {
				holder.titleView.setText(items.get(position).getName());
			} else {
				if (position == 0) {
					holder.titleView.setText("Default");
				} else {
					holder.titleView.setText(this.context.getResources()
							.getString(R.string.skin_manager_name_en)
							+ " "
							+ position);
				}
			}
		} catch (Exception e) {
			holder.imageView
					.setBackgroundResource(R.drawable.skin_listitem_default_bg);
			holder.titleView.setText(R.string.skin_manager_to_download);
			holder.chooseView.setVisibility(View.GONE);
		}
		//返回视图
		return convertView;
	}

	public class ViewHolder {
		public ImageView imageView;
		public TextView titleView;
		public ImageView chooseView;
	}

}
