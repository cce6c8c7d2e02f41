package com.dorrovio.ereturn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrovio.ereturn.R;

/**
 * A ListView with an empty header row at position 0 (so data rows start at position 1) and a
 * load-more footer row at the end. Tapping the footer, or a scroll that comes to rest with the
 * footer in view, calls IXListViewListener.onLoadMore while load-more is enabled; the footer then
 * shows "加载中…" until stopLoadMore(). Pull-down refresh is not drawn by this list: the pages
 * that use it refresh through a SwipeRefreshLayout.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;
    private LinearLayout mFooterView;
    private TextView tv_footer;
    private boolean pullLoadEnable = false;
    private boolean loading = false;

    public XListView(Context context) {
        super(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        addHeaderView(new View(context), null, false);

        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        tv_footer = new TextView(context);
        tv_footer.setGravity(Gravity.CENTER);
        tv_footer.setPadding(0, padding, 0, padding);
        tv_footer.setText(R.string.xlistview_footer_more);
        tv_footer.setVisibility(View.GONE);
        mFooterView = new LinearLayout(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.addView(tv_footer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(mFooterView);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /** Nothing to switch: refresh goes through the SwipeRefreshLayout around the list. */
    public void setPullRefreshEnable(boolean enable) {
    }

    /** Shows (true) or hides (false) the load-more footer. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        loading = false;
        tv_footer.setText(R.string.xlistview_footer_more);
        tv_footer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** Ends a load-more: the footer reads "查看更多" again and can be used once more. */
    public void stopLoadMore() {
        loading = false;
        tv_footer.setText(R.string.xlistview_footer_more);
    }

    /** A click on the footer (the last position) loads more instead of reaching the item listener. */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (position == getCount() - 1) {
            startLoadMore();
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading) {
            loading = true;
            tv_footer.setText(R.string.loading);
            mListener.onLoadMore();
        }
    }
}
