/*
 * Supplies the walkthrough pager's pages, one TextView for each entry of the steps array, which
 * the constructor reads once. The pager creates a page through instantiateItem and removes it
 * through destroyItem.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zalvodex.promo.R;

/** The walkthrough's pages: one line of text each, from R.array.steps. */
public class StepPagerAdapter extends PagerAdapter
{
	private final Context context;
	private final String[] steps;

	public StepPagerAdapter(Context context)
	{
		this.context = context;
		steps = context.getResources().getStringArray(R.array.steps);
	}

	@Override
	public int getCount()
	{
		return steps.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// The page view itself is the key object that instantiateItem returns, so an identity
		// check is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// attachToRoot is false because the page is added to the container explicitly two lines
		// below.
		TextView page = (TextView) LayoutInflater.from(context).inflate(R.layout.step_page, container, false);
		page.setText(steps[position]);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}
}
