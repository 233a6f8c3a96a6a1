/*
 * Shows FAQ entries whose answers collapse to one line and expand to the entry's full line count
 * when a row's expand control is tapped. getView restores each row from the FAQ's expanded flag:
 * the answer's maxLines and the control's rotation, 180 when expanded and 0 when collapsed.
 * onClick animates maxLines between the two states and flips the stored flag when the animation
 * ends, so rows rebuilt later show the right state.
 */
package com.cyvolix.chorus.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvolix.chorus.R;
import com.cyvolix.chorus.model.FAQ;

import java.util.ArrayList;

public class FAQAdapter extends ArrayAdapter<FAQ> {

    public FAQAdapter(Context context, ArrayList<FAQ> faqs) {
        super(context, R.layout.list_item_faq_row, faqs);
        setNotifyOnChange(true);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FAQViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_faq_row, parent, false);

            holder = new FAQViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FAQViewHolder) convertView.getTag();
        }

        holder.question.setText(getItem(position).getQuestion());
        holder.answer.setText(getItem(position).getAnswer());
        // Rebuilding a row sets maxLines directly from the stored flag; only taps animate.
        holder.answer.setMaxLines((getItem(position).isExpanded()) ? getItem(position).getMaxLines() : 1);
        holder.answer.setEllipsize(TextUtils.TruncateAt.END);

        // The click listener is replaced on every bind, so a recycled row always acts for its
        // current position.
        final FAQViewHolder finalHolder = holder;
        holder.expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAQAdapter.this.onClick(v, finalHolder.answer, position);
            }
        });

        holder.expand.setRotation((getItem(position).isExpanded()) ? 180 : 0);

        return convertView;
    }

    /**
     * The control's rotation stands for the current state: rotation / 180 being even means
     * collapsed. Example: at 0 it animates from 1 to getMaxLines(); at 180 it animates back to 1.
     */
    public void onClick(final View v, final View answer, final int position) {
        Animator a = ObjectAnimator.ofInt(answer, "maxLines", ((v.getRotation() / 180) % 2 == 0) ? 1 : getItem(position).getMaxLines(),
                                            ((v.getRotation() / 180) % 2 == 0) ? getItem(position).getMaxLines() : 1);
        a.setDuration(300);
        a.setInterpolator(new AccelerateInterpolator(2));
        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clicks are blocked while the animation runs. The rotation is advanced at the
                // start, so the next tap reads the new state.
                v.setClickable(false);
                // Rotation keeps growing (180, 360, …); only its parity by 180 matters.
                v.setRotation(v.getRotation() + 180);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setClickable(true);
                getItem(position).setExpanded(!getItem(position).isExpanded());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                getItem(position).setExpanded(!getItem(position).isExpanded());
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        a.start();
    }

    /**
     * Looks up the three child views once per inflated row and is kept as the row's tag.
     */
    public static class FAQViewHolder {
        protected TextView question;
        protected TextView answer;
        protected View     expand;

        public FAQViewHolder(View view) {
            question = (TextView) view.findViewById(R.id.question);
            answer = (TextView) view.findViewById(R.id.answer);
            expand = view.findViewById(R.id.expand);
        }
    }
}
