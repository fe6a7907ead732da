/*
 * Lists a quiz's answers as rows with the answer text and, once results may be seen, its share of
 * all votes as a rounded percentage. Each row's tap passes the row's adapter position to the
 * listener given at construction. The quiz object is kept and its answers and flags are read again
 * on every bind.
 */
package com.fentenex.moovz.moovz;

import air.com.interactech.moovz.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fentenex.moovz.model.QuizAnswer;
import com.fentenex.moovz.model.QuizXtraData;

/**
 * The answers of a quiz post. A tap reports the answer's position; the results (share of the
 * votes) show once the user has voted, the quiz has expired, or the quiz is the user's own.
 */
public class QuizAnswerAdapter extends RecyclerView.Adapter<QuizAnswerAdapter.AnswerViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Read on every bind, so changes made to the same quiz object show once the rows are bound
     * again.
     */
    private final QuizXtraData mQuiz;
    private final String mOwnerId;
    private final OnItemClickListener mListener;

    public QuizAnswerAdapter(QuizXtraData quiz, String ownerId, OnItemClickListener listener) {
        mQuiz = quiz;
        mOwnerId = ownerId;
        mListener = listener;
    }

    @NonNull
    @Override
    public AnswerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AnswerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quiz_answer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerViewHolder holder, int position) {
        QuizAnswer answer = mQuiz.getAnswers()[position];
        holder.text.setText(answer.getText());

        // Owner check against the signed-in uid in preferences; a null owner id never counts as
        // the user's own.
        boolean isMine = mOwnerId != null && mOwnerId.equals(MoovzBaseActivity.mPreferenceManager.getString("uid", ""));
        if (mQuiz.isVoted() || mQuiz.isExpired() || isMine) {
            // Rounded share, e.g. 1 of 3 votes gives 33% and 2 of 3 gives 67%; with no votes every
            // answer shows 0% instead of dividing by zero.
            int percent = mQuiz.getTotalVotes() > 0 ? Math.round(answer.getVotes() * 100f / mQuiz.getTotalVotes()) : 0;
            holder.percent.setText(percent + "%");
            holder.percent.setVisibility(View.VISIBLE);
        } else {
            holder.percent.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null quiz or answer array gives an empty list rather than failing.
        return mQuiz == null || mQuiz.getAnswers() == null ? 0 : mQuiz.getAnswers().length;
    }

    class AnswerViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        TextView percent;

        AnswerViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.quizanswer_text);
            percent = (TextView) itemView.findViewById(R.id.quizanswer_percent);
            text.setTypeface(MoovzBaseActivity.regular);
            percent.setTypeface(MoovzBaseActivity.bold);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at tap time, not kept from the bind, so it stays right
                    // after rows move; NO_POSITION during a layout change is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && mListener != null)
                        mListener.onItemClick(position);
                }
            });
        }
    }
}
