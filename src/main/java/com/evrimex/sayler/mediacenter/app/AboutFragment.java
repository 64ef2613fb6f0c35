/*
 * Builds the about screen from the installed package's version and a tappable help-site link that
 * opens in a browser. The libraries view is hidden.
 */
package com.evrimex.sayler.mediacenter.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;

public class AboutFragment extends BaseFragment
{
	private static final String[] LIBRARIES = new String[]
	{ "OpenSSL", "cURL", "libiconv", "libmicrohttpd", "libmodplug", "FFMPEG", "Lua", "PCRE", "TinyXML2", "SQLite3", "UnRAR", "uchardet", "libzip", "expat", "jansson" };

	/**
	 * Suppresses the lint warning for String.format without an explicit Locale, which the version
	 * line uses.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		TextView verView = (TextView) view.findViewById(R.id.version);
		TextView siteView = (TextView) view.findViewById(R.id.site);
		TextView libView = (TextView) view.findViewById(R.id.libraries);

		try
		{
			Context context = getActivity();
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Shows versionName followed by versionCode, so name "X" with code 7 gives "X build
			// 7". If the package lookup fails, the text is left as the layout has it.
			verView.setText(String.format("%s build %d", pi.versionName, pi.versionCode));
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		String url = "https://app-docs.example/";
		SpannableString spanLink = new SpannableString(url);

		// The span covers the whole link text. A click sends an ACTION_VIEW intent with an HTML
		// type, and any exception, such as no activity to handle it, is printed instead of
		// crashing.
		spanLink.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				try
				{
					Intent activityIntent = new Intent(Intent.ACTION_VIEW);
					activityIntent.setDataAndType(Uri.parse("https://app-docs.example/"), "text/html");
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(activityIntent);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 0, url.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		siteView.append(spanLink);
		// Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
		siteView.setMovementMethod(LinkMovementMethod.getInstance());
		libView.setVisibility(View.INVISIBLE);
		return view;
	}
	
	@Override
	public int getMenuId()
	{
		return R.id.nav_about;
	}
}
