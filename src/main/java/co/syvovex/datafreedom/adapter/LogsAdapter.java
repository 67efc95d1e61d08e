/*
 * Feeds the RecyclerView from its own copy of iStatus's lines. The constructor registers as a log
 * listener and takes the lines kept so far. Later additions and clears reach this copy only
 * through posted tasks. The log level gates what is shown: below LEVEL_INFO the adapter reports no
 * items but keeps collecting lines, so raising the level shows them all at once.
 */
package co.syvovex.datafreedom.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.syvovex.datafreedom.logger.iStatus;

import java.util.List;

/**
 * Lists iStatus's log lines in the drawer, their HTML rendered, newest last. New lines and
 * deleteLog arrive from any thread and are applied on the main thread.
 */
public class LogsAdapter extends RecyclerView.Adapter<LogsAdapter.LogViewHolder> implements iStatus.LogListener {

    private final LinearLayoutManager mLayoutManager;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled from the copy that addLogListener returns. That call is synchronized with logInfo, so
     * no line is both in the copy and delivered again through newLog.
     */
    private final List<String> mLines;
    private int mLogLevel = iStatus.LEVEL_INFO;

    public LogsAdapter(LinearLayoutManager layoutManager, Context context) {
        mLayoutManager = layoutManager;
        mContext = context;
        mLines = iStatus.addLogListener(this);
    }

    static class LogViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        LogViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    /**
     * Lines are shown only when the level is at least iStatus.LEVEL_INFO, the level of logInfo.
     */
    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
        notifyDataSetChanged();
    }

    public void scrollToLastPosition() {
        if (getItemCount() > 0) {
            mLayoutManager.scrollToPosition(getItemCount() - 1);
        }
    }

    @Override
    public void newLog(final String line) {
        // While the level hides lines, the line is still stored but no insert is notified, because
        // getItemCount stays 0 and a notified position would not exist.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLines.add(line);
                if (mLogLevel >= iStatus.LEVEL_INFO) {
                    notifyItemInserted(mLines.size() - 1);
                    scrollToLastPosition();
                }
            }
        });
    }

    @Override
    public void clearLog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLines.clear();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(mContext);
        text.setPadding(0, 4, 0, 4);
        return new LogViewHolder(text);
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, int position) {
        // Each line is parsed as HTML, so markup such as a font colour or strong becomes spans in
        // the TextView instead of visible tags.
        holder.text.setText(Html.fromHtml(mLines.get(position)));
    }

    @Override
    public int getItemCount() {
        return mLogLevel >= iStatus.LEVEL_INFO ? mLines.size() : 0;
    }
}
