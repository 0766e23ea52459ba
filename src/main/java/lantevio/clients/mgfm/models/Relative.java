/*
 * Models a family member with an id, a name and possibly the ingredients they react to, backed by
 * a RelativePersister that stores the allergy links. The isAllergicTo overloads query or set a
 * link for an ingredient or an allergy by delegating to a persister. save writes the relative
 * first and then links each held ingredient. toJSON rebuilds the ingredient list from the stored
 * links before nesting each ingredient's JSON.
 */
package lantevio.clients.mgfm.models;

import android.text.TextUtils;
import android.util.Log;

import com.torverex.protocol.lib.ProtocolModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import lantevio.clients.mgfm.persistence.Persister;
import lantevio.clients.mgfm.persistence.RelativePersister;
import lantevio.clients.mgfm.persistence.Saveable;

public class Relative extends ProtocolModel implements Saveable<Relative> {

    private String name;

    private long id;

    /**
     * Set from JSON or the constructor; both toJSON methods overwrite it with the stored allergic
     * ingredients, and save links every entry.
     */
    private List<Ingredient> ingredients;

    /**
     * Replaced by whichever persister save receives, so later link calls go through that one.
     */
    private RelativePersister persister;

    public Relative() {
    }

    public long getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public Relative(
            long id,
            String name,
            List<Ingredient> ingredients,
            RelativePersister persister) {

        this.id = id;
        this.name = name;
        this.ingredients = ingredients;
        this.persister = persister;
    }

    public boolean isAllergicTo(Ingredient ingredient, Persister<Ingredient> persister) {
        // Needs this relative's persister, set by the constructor or an earlier save.
        return this.persister.isAllergicTo(this, ingredient);
    }

    public void isAllergicTo(
            Ingredient ingredient,
            boolean setAllergic,
            Persister<Ingredient> persister) {

        this.persister.setAllergicTo(this, ingredient, setAllergic);
    }

    public boolean isAllergicTo(Ingredient ingredient) {
        return this.isAllergicTo(ingredient, null);
    }

    public void isAllergicTo(Ingredient ingredient, boolean setAllergic) {
        this.isAllergicTo(ingredient, setAllergic, null);
    }

    public boolean isAllergicTo(Allergy allergy) {
        return this.isAllergicTo(allergy, null);
    }

    public boolean isAllergicTo(Allergy allergy, Persister<Allergy> persister){
        // Goes through the shared RelativePersister rather than this relative's persister.
        return RelativePersister.getInstance().isAllergicTo(this, allergy);
    }

    public void isAllergicTo(Allergy allergy, boolean setAllergic) {
        persister.isAllergicTo(this, allergy, setAllergic);
    }

    public void save() {
        this.save(persister);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Relative)) {
            return false;
        }
        Relative tmp = (Relative) o;
        // Any non-Relative argument, null included, gives false; names compare null-safely.
        return (tmp.getId() == this.getId()) & TextUtils.equals(tmp.getName(), this.getName());
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public void mapToClass(String key, Object value) {
        if(key.equals("name")) {
            name = (String) value;
        }else if(key.equals("id")) {
            id = (Integer) value;
        }else if(key.equals("ingredients")) {
            // The value is turned back into text and parsed into a list of Ingredient models.
            ingredients = Ingredient.createModels(Ingredient.class, value.toString());
        }
    }

    /*
     * @see lantevio.clients.mgfm.persistence.Saveable#save(lantevio.clients.mgfm.persistence.Persister)
     */
    @Override
    public void save(Persister<Relative> persister) {
        RelativePersister pers = (RelativePersister) persister;
        // Adopted before the ingredient loop below, because isAllergicTo(ingredient, true) goes
        // through this.persister.
        this.persister= pers;
        Relative tmp = pers.read(this.id);
        if(tmp == null) {
            pers.create(this);
        }else if(!tmp.equals(this)) {
            pers.update(this);
        }

        // Example: a relative parsed with two ingredients gets both links set after its own row is
        // created or updated.
        if(ingredients != null){
            for(Ingredient ingredient : ingredients) {
                this.isAllergicTo(ingredient, true);
            }
        }
    }

    public JSONObject toJSON(){
        JSONObject o = new JSONObject();
        try {
            o.put("id", getId());
            o.put("name", getName());
            // Replaces the field with the persister's current allergic ingredients for this
            // relative.
            ingredients = persister.getAllergicIngredients(this);
            Log.d("MGFM", String.valueOf(ingredients.size())+"OMG THIS IS HOW BIG IT IS");
            if(ingredients != null) {
                for(Ingredient ingredient : ingredients) {
                    // accumulate stores a single ingredient as a plain object and switches the
                    // value to an array from the second one on, so the key has two shapes.
                    o.accumulate("ingredients", ingredient.toJSON());
                }
            }
            // Closes the held persister; the toJSON(RelativePersister) variant leaves closing to
            // its caller.
            persister.close();
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return o;
    }

    /**
     * Builds the same JSON as toJSON() but reads through the given persister and leaves it open;
     * the ingredients field is still overwritten.
     */
    public JSONObject toJSON(RelativePersister persister){
        JSONObject o = new JSONObject();
        try {
            o.put("id", getId());
            o.put("name", getName());

            ingredients = persister.getAllergicIngredients(this);
            Log.d("MGFM", String.valueOf(ingredients.size())+"OMG THIS IS HOW BIG IT IS");
            if(ingredients != null) {
                for(Ingredient ingredient : ingredients) {
                    o.accumulate("ingredients", ingredient.toJSON());
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return o;
    }

}
