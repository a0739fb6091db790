/*
 * Multi-type RecyclerView adapter in which an item's view type is the index of the first Binder in
 * map whose data class the item is an instance of. That Binder supplies the holder class, built by
 * reflection with a View constructor, and the layout. Beside the item list it keeps otherData, a
 * TypedObjectList of shared values; holders can reach it through the adapter passed to bind, for
 * example via getData. Each mutator calls notifyDataSetChanged.
 */
package com.solvonex.animesik.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.TypedObjectList;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BindAdapter extends RecyclerView.Adapter<BindAdapter.BindViewHolder> {

    /**
     * Holds the rows that get displayed; otherData, by contrast, never adds rows.
     */
    private List<Object> list = new ArrayList<>();
    private ItemCallback<Object> event;
    protected TypedObjectList otherData = new TypedObjectList();
    /**
     * Filled by calling the abstract map during field initialization, which runs before a
     * subclass's own fields are initialized. Overrides must therefore not depend on subclass
     * fields.
     */
    protected ArrayList<Binder> map = map(new ArrayList<Binder>());

    public BindAdapter() {
    }

    public abstract ArrayList<Binder> map(ArrayList<Binder> map);

    public void add(Object item) {
        getList().add(item);
        notifyDataSetChanged();
    }

    public void addData(Object... items) {
        otherData.addAll(items);
        notifyDataSetChanged();
    }

    public void add(List<?> list) {
        getList().addAll(list);
        notifyDataSetChanged();
    }

    public void clearList() {
        // Clears only the rows; otherData keeps its values.
        this.list = new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<Object> getAll() {
        return otherData.getItems();
    }

    public <T> T getData(Class<T> dataClass) {
        return otherData.findOfType(dataClass);
    }

    public TypedObjectList getGlobalData() {
        return otherData;
    }

    @Override
    public int getItemCount() {
        return getList().size();
    }


    @Override
    public int getItemViewType(int position) {
        // Binder order matters because the first match wins. With binders [Boolean, Object], a
        // Boolean item gets type 0 and a String gets 1, while an item matching no binder gets -1.
        int index = 0;
        for (Binder binder : map) {
            if (binder.getDataClass().isInstance(getList().get(position))) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public List<Object> getList() {
        return list;
    }
    public void remove(Object rem) {
        getList().remove(rem);
        notifyDataSetChanged();
    }
    public void remove(int pos) {
        getList().remove(pos);
        notifyDataSetChanged();
    }
    /**
     * The calls from here down to setData work on otherData, not on the rows.
     */
    public void replaceData(Object object) {
        otherData.replaceOrAdd(object);
        notifyDataSetChanged();
    }
    public void setData(List<Object> list) {
        otherData.setItems(list);
        notifyDataSetChanged();
    }

    public void setData(Object... items) {
        otherData.resetWith(items);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public <Q extends BindAdapter> Q setList(List<?> list) {
        // Copies so that a fixed-size list coming from the array overload can still be appended
        // to.
        this.list = new ArrayList<>();
        this.list.addAll(list);
        notifyDataSetChanged();
        return (Q) this;
    }
    public <Q extends BindAdapter> Q setList(Object[] list) {
        return setList(Arrays.asList(list));
    }

    @SuppressWarnings("unchecked")
    public <Q extends BindAdapter> Q setListener(ItemCallback<Object> listener) {
        this.event = listener;
        return (Q) this;
    }

    /**
     * Base for holders made by onCreateViewHolder, which needs a public constructor taking a
     * single View.
     */
    public abstract static class BindViewHolder<T> extends RecyclerView.ViewHolder {
        protected View root;
        protected Context context;
        protected BindAdapter adapter;

        public BindViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.root = itemView;
        }

        public int getColor(int id) {
            return context.getResources().getColor(id);
        }
        public String getString(int id) {
            return context.getResources().getString(id);
        }
        public Drawable getDrawable(int id) {
            return context.getResources().getDrawable(id);
        }

        /**
         * Receives the adapter so the holder can read otherData while binding.
         */
        public abstract void bind(T data, int position, ItemCallback event, BindAdapter adapter);

        protected void onClick(T data, int position, ItemCallback event) {
            if (event != null) {
                event.onItemSelected(data, position);
            }
        }

        public void setAdapter(BindAdapter adapter) {
            this.adapter = adapter;
        }
    }



    @Override
    public BindViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The parameter carries the view type from getItemViewType and is used as an index into
        // map, so every item must match some binder.
        Binder map = this.map.get(position);
        try {
            BindViewHolder holder = (BindViewHolder) map.getHolderClass().getDeclaredConstructor(View.class)
                    .newInstance(LayoutInflater.from(parent.getContext()).inflate(map.getLayout(), parent, false));
            // Gives the holder its adapter at creation; bind passes it again each time.
            holder.setAdapter(this);
            return holder;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull BindViewHolder holder, int position) {
        holder.bind(getList().get(position), position, event, this);
    }

    /**
     * An inner class, so each Binder is created inside an adapter instance, as overrides of map
     * do.
     */
    public class Binder {
        private Class dataClass;
        private Class holderClass;
        private int layout;

        public <T extends BindViewHolder> Binder(Class dataClass, Class<T> holderClass, int layout) {
            this.layout = layout;
            this.dataClass = dataClass;
            this.holderClass = holderClass;
        }

        public Class getDataClass() {
            return dataClass;
        }

        public Class getHolderClass() {
            return holderClass;
        }

        public int getLayout() {
            return layout;
        }

        public void setDataClass(Class dataClass) {
            this.dataClass = dataClass;
        }

        public <T extends BindViewHolder> void setHolderClass(Class<T> holderClass) {
            this.holderClass = holderClass;
        }

        public void setLayout(int layout) {
            this.layout = layout;
        }
    }
}
