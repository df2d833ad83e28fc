/*
 * Lays out a course's modules as rows of one and two for a grid, then a certificate item at the
 * end. setItems turns the module list into a flat list of items with a parallel list of view
 * types. A shortcut item goes in front of every locked module that allows shortcuts, and the
 * holders look up each module's progress state when they bind. Holders report taps through a
 * Listener.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.ModuleState;

import java.util.ArrayList;
import java.util.List;

public class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ViewHolder> {
    // item types; the grid (ModulesFragmentBase) gives type 1 half a row and centres 2 and 6
    private static final int TYPE_PAIR = 1;
    private static final int TYPE_CENTER = 2;
    private static final int TYPE_SHORTCUT = 5;
    private static final int TYPE_CERTIFICATE = 6;

    /**
     * Marker item for the certificate row; its holder ignores the value and only uses courseId.
     */
    private static final Object CERTIFICATE = new Object();

    private Context context;
    private int courseId;
    private List<Module> modules = new ArrayList<>();
    /**
     * Flat display items; the types list runs in step with it, one entry per item.
     */
    private List<Object> items = new ArrayList<>();
    private List<Integer> types = new ArrayList<>();
    private Listener listener;

    public ModuleAdapter(Context context, int courseId, List<Module> modules) {
        this.context = context;
        this.courseId = courseId;
        setItems(modules);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setItems(List<Module> modules) {
        this.modules = modules;
        items.clear();
        types.clear();
        // a tree of rows: one module, two modules, one module, ...
        boolean pairRow = false;
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            if (pairRow && i + 1 < modules.size()) {
                Module next = modules.get(++i);
                addShortcut(module);
                addShortcut(next);
                add(module, TYPE_PAIR);
                add(next, TYPE_PAIR);
            } else {
                addShortcut(module);
                add(module, TYPE_CENTER);
            }
            pairRow = !pairRow;
        }
        // An empty module list gets no certificate row.
        if (!modules.isEmpty())
            add(CERTIFICATE, TYPE_CERTIFICATE);
        notifyDataSetChanged();
    }

    // back on the course screen: the shortcut rows follow the progress made meanwhile
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Rebuilding the items here re-checks which modules are locked, so shortcut rows appear or
        // disappear to match the current progress.
        setItems(modules);
    }

    private void add(Object item, int type) {
        items.add(item);
        types.add(type);
    }

    private void addShortcut(Module module) {
        if (module.getAllowShortcut() && getState(module).getState() == ModuleState.LOCKED)
            add(new Shortcut(module), TYPE_SHORTCUT);
    }

    public List<Object> getItems() {
        return items;
    }

    public int getItemType(int position) {
        // Positions outside the list report 0, which matches none of the defined types.
        if (position < 0 || position >= types.size())
            return 0;
        return types.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_SHORTCUT:
                return new ShortcutViewHolder(inflater.inflate(R.layout.view_module_adapter_shortcut, parent, false));
            case TYPE_CERTIFICATE:
                return new CertificateViewHolder(inflater.inflate(R.layout.view_module_adapter_certificate, parent, false));
            default:
                // Types 1 and 2 and any other value share the module layout.
                return new ModuleViewHolder(inflater.inflate(R.layout.view_module_adapter_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    private static ModuleState getState(Module module) {
        return App.getInstance().getProgressManager().getModuleState(module.getId());
    }

    public abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public abstract void bind(Object item);
    }

    private class ModuleViewHolder extends ViewHolder {
        private TextView circle;
        private TextView name;
        private Module module;

        public ModuleViewHolder(View itemView) {
            super(itemView);
            circle = (TextView) itemView.findViewById(R.id.module_circle);
            name = (TextView) itemView.findViewById(R.id.module_name);
        }

        @Override
        public void bind(Object item) {
            module = (Module) item;
            // The module's number is one plus the count of Module items before it, found by
            // reference identity. Shortcut and certificate items are not counted, so in the
            // 5-module example above D is number 4.
            int number = 1;
            for (int i = 0; i < items.size() && items.get(i) != module; i++)
                if (items.get(i) instanceof Module)
                    number++;
            circle.setText(Integer.toString(number));
            name.setText(module.getName());

            int state = getState(module).getState();
            int color;
            if (state == ModuleState.LOCKED)
                color = R.color.achievement_locked_background;
            else if (state == ModuleState.CURRENT)
                color = R.color.app_accent_color;
            else
                color = R.color.app_primary_color;
            ViewCompat.setBackgroundTintList(circle, ColorStateList.valueOf(ContextCompat.getColor(context, color)));
            // Locked modules are dimmed but can still be tapped; the listener receives the state
            // and decides what happens.
            itemView.setAlpha(state == ModuleState.LOCKED ? 0.6f : 1f);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.loadModule(module, getState(module));
        }
    }

    private class ShortcutViewHolder extends ViewHolder {
        private Module module;

        public ShortcutViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(Object item) {
            module = ((Shortcut) item).module;
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.loadShortcut(module);
        }
    }

    private class CertificateViewHolder extends ViewHolder {
        private ImageView icon;

        public CertificateViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.module_certificate_icon);
        }

        @Override
        public void bind(Object item) {
            // The placeholder is set first so a recycled holder does not keep a previous icon
            // while the new one loads.
            icon.setImageResource(R.drawable.circle);
            if (courseId <= 0)
                return;
            // The course id is captured so that an icon arriving after setCourseId has changed the
            // course is not shown.
            final int requestedCourseId = courseId;
            App.getInstance().getImageManager().getCourseIcon(courseId, new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap bitmap) {
                    if (bitmap != null && requestedCourseId == courseId)
                        icon.setImageBitmap(bitmap);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.loadCertificate();
        }
    }

    private static class Shortcut {
        private final Module module;

        Shortcut(Module module) {
            this.module = module;
        }
    }

    public interface Listener {
        void loadModule(Module module, ModuleState moduleState);

        void loadShortcut(Module module);

        void loadCertificate();
    }
}
