/*
 * Draws two profile charts, skill XP per language as horizontal bars and an XP history as a line,
 * and animates each one the first time it scrolls into view. onProfileLoaded passes the profile to
 * fillCharts, which fills each chart whose data is present, marks the fragment loaded and runs
 * showAppropriateCharts if visible. That check also runs on every scroll change and when the page
 * becomes visible to the user. A shown flag per chart makes each animation play once per filled
 * data set. levelFactor, computed in fillLevelChart, sets where the line chart's entry animation
 * starts.
 */
package com.zenradex.app.fragments.profile;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.db.chart.model.BarSet;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.HorizontalBarChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.StackBarChartView;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.ExpoEase;
import com.zenradex.app.R;
import com.zenradex.core.models.Profile;
import com.zenradex.core.models.UserCourse;
import com.zenradex.core.models.XpHistory;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SkillsFragment extends ProfileDependentFragment implements NestedScrollView.OnScrollChangeListener {

    /**
     * Set only by fillCharts; until then showAppropriateCharts does nothing.
     */
    private boolean isLoaded;
    private boolean skillShown;
    private boolean levelShown;
    private boolean challengeShown;

    private NestedScrollView scrollView;
    private HorizontalBarChartView skillChart;
    private LineChartView levelChart;
    private StackBarChartView challengeChart;
    private View noContests;
    private View contestSeparator;

    /**
     * Reused rectangles, refilled on every visibility check.
     */
    private Rect scrollBounds = new Rect();
    private Rect chartBounds = new Rect();
    private float levelFactor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_skills, container, false);
        // Reset on each view creation because the new charts are empty until a profile is loaded
        // again.
        isLoaded = false;
        skillShown = false;
        levelShown = false;
        challengeShown = false;

        scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
        // Kept hidden until the first check with data loaded and the fragment visible.
        scrollView.setVisibility(View.GONE);
        skillChart = (HorizontalBarChartView) rootView.findViewById(R.id.skill_chart);
        levelChart = (LineChartView) rootView.findViewById(R.id.level_chart);

        scrollView.setOnScrollChangeListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches this fragment from the scroll view so scroll events stop reaching it once the
        // view is destroyed.
        if (scrollView != null)
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && scrollView != null) {
            // Posts the check to the view's message queue rather than running it inside the
            // visibility callback.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    showAppropriateCharts();
                }
            });
        }
    }

    /**
     * Plays at most one chart animation per call, checking the skill chart before the level chart.
     * When one starts, a repeat is scheduled after 500 ms, so both charts in view animate one
     * after the other.
     */
    private void showAppropriateCharts() {
        if (!isLoaded || !isVisible() )
            return;

        scrollView.setVisibility(View.VISIBLE);
        scrollView.getDrawingRect(scrollBounds);

        // Animate at most one chart per pass; the next one is checked after a delay
        boolean queue = false;

        if (!skillShown && !queue) {
            skillChart.getHitRect(chartBounds);
            // Shown once the visible bottom is more than a quarter of the chart's height past its
            // top; for example, a chart with top 800 and height 400 needs a scroll bottom above
            // 900.
            if (scrollBounds.bottom - chartBounds.top > chartBounds.height() / 4) {
                skillChart.show(new Animation(1000).setEasing(new ExpoEase()));
                skillShown = true;
                queue = true;
            }
        }

        if (!levelShown && !queue) {
            levelChart.getHitRect(chartBounds);
            if (scrollBounds.bottom - chartBounds.top > chartBounds.height() / 4) {
                levelChart.show(new Animation(1000)
                        .setStartPoint(-1, 1f-levelFactor)
                        .setEasing(new ExpoEase()));
                levelShown = true;
                queue = true;
            }
        }

        if (queue) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAppropriateCharts();
                }
            }, 500);
        }
    }

    /**
     * An empty list marks the chart shown so the visibility check skips it; otherwise the flag is
     * cleared so the new data animates.
     */
    private void fillSkillsChart(List<UserCourse> skills) {
        skillChart.reset();
        if (skills.size() == 0) {
            skillShown = true;
            return;
        }
        skillShown = false;

        BarSet skillSet = new BarSet();
        // Sorts ascending by XP, in place on the caller's list.
        Collections.sort(skills, new Comparator<UserCourse>() {
            @Override
            public int compare(UserCourse lhs, UserCourse rhs) {
                return lhs.getXp() < rhs.getXp() ? -1 : (lhs.getXp() == rhs.getXp() ? 0 : 1);
            }
        });

        int maxXp = 0;
        for (UserCourse item : skills) {
            skillSet.addBar(item.getLanguageName(), item.getXp());
            if (item.getXp() > maxXp) {
                maxXp = item.getXp();
            }
        }
        skillSet.setColor(ContextCompat.getColor(getContext(), R.color.app_primary_color));

        Paint gridPaint = new Paint();
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.app_primary_color_700));
        skillChart.setGrid(ChartView.GridType.VERTICAL, gridPaint);
        // Rounds down to a multiple of 50, then adds 50, so the axis always ends above the largest
        // bar: 123 gives 150 with steps of 30, and 150 gives 200.
        int maxValue = maxXp - maxXp%50 + 50;
        skillChart.setAxisBorderValues(0, maxValue , maxValue / 5);
        skillChart.setLabelsFormat(new DecimalFormat("#'X'P"));
        skillChart.addData(skillSet);
        skillChart.setRoundCorners(10);
        skillChart.setBorderSpacing(10);
        skillChart.setTopSpacing(10);
        skillChart.setAxisColor(ContextCompat.getColor(getContext(), R.color.app_primary_color));

        float barHeight = getResources().getDimension(R.dimen.skill_chart_bar_height);
        // Chart height grows with the bar count, plus two bars' worth of room.
        skillChart.getLayoutParams().height = (int) ((skillSet.size() + 2) * barHeight);
        // A single bar gets border spacing of half a bar height.
        if (skills.size() == 1)
            skillChart.setBorderSpacing(barHeight/2);
    }

    private void fillLevelChart(List<XpHistory> xpHistory) {
        levelChart.reset();
        // Same empty-list rule as the skill chart.
        if (xpHistory.size() == 0) {
            levelShown = true;
            return;
        }
        levelShown = false;

        LineSet xpSet = new LineSet();
        int minXp = -1;
        int maxXp = -1;

        // Pad short histories with leading zero points up to 15 entries
        for (int i = 0; i < 15 - xpHistory.size(); i++){
            xpSet.addPoint("", 0);
            minXp = 0;
            maxXp = 0;
        }

        for (XpHistory item : xpHistory){
            xpSet.addPoint("", item.getXp());
            // -1 marks the bounds as unset until the first real point.
            if (maxXp == -1 || item.getXp() > maxXp)
                maxXp = item.getXp();
            if (minXp == -1 || item.getXp() < minXp)
                minXp = item.getXp();
        }

        int accentColor = ContextCompat.getColor(getContext(), R.color.app_accent_color);
        xpSet.setColor(accentColor);
        xpSet.setThickness(10);
        xpSet.setDotsStrokeThickness(5);
        xpSet.setDotsRadius(20);
        xpSet.setDotsColor(ContextCompat.getColor(getContext(), R.color.app_accent_color));
        xpSet.setDotsStrokeColor(ContextCompat.getColor(getContext(), R.color.app_accent_color));
        xpSet.setGradientFill(new int[] {Color.parseColor("#228bc34a"), Color.parseColor("#558bc34a")}, null);

        Paint gridPaint = new Paint();
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.app_primary_color_700));

        // Smallest power of ten that keeps the range within about 8 steps
        int step = 1;
        // Example: values from 1200 to 1530 span 330; the step grows from 1 to 10 to 100, where
        // 800 is no longer below 330.
        while (step * 8 < maxXp - minXp)
            step *= 10;

        // Snaps the bounds to whole steps, minimum down and maximum up one step: 1200 to 1530
        // becomes 1200 to 1600.
        minXp = minXp - minXp%step;
        maxXp = maxXp - maxXp%step + step;

        levelChart.setAxisBorderValues(minXp, maxXp);
        // Ratio of axis minimum to maximum, 0.75 in that example; the level animation starts at 1
        // minus it.
        levelFactor = 1f*minXp/maxXp;
        levelChart.setLabelsFormat(new DecimalFormat("#'X'P"));
        levelChart.setStep(step);
        levelChart.setXLabels(AxisController.LabelPosition.NONE)
                .setGrid(ChartView.GridType.HORIZONTAL, gridPaint)
                .setAxisColor(accentColor)
                .setAxisThickness(5);

        levelChart.addData(xpSet);
    }

    /**
     * A null list leaves that chart and its shown flag untouched.
     */
    private void fillCharts(Profile profile) {
        if (profile.getSkills() != null)
            fillSkillsChart(profile.getSkills());
        if (profile.getXpHistory() != null)
            fillLevelChart(profile.getXpHistory());

        // Set after filling so the visibility check never runs on half-filled charts.
        isLoaded = true;
        if (isVisible()) {
            showAppropriateCharts();
        }
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        fillCharts(profile);
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        showAppropriateCharts();
    }
}
