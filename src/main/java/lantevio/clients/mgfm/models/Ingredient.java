/*
 * Models an ingredient with an id, a name, a severity and the id of its allergy, and may also hold
 * the Allergy itself and the relatives allergic to it. Related objects load lazily. getAllergy
 * reads by allergy_id through a persister unless an allergy is already held. getRelatives filters
 * all relatives once and caches the result. getIconId maps the allergy name to a drawable. save
 * compares against the stored row through equals to pick create, update or nothing. mapToClass and
 * toJSON convert to and from protocol data.
 */
package lantevio.clients.mgfm.models;

import android.text.TextUtils;

import com.torverex.protocol.lib.ProtocolModel;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import lantevio.clients.mgfm.R;
import lantevio.clients.mgfm.persistence.IngredientPersister;
import lantevio.clients.mgfm.persistence.Persister;
import lantevio.clients.mgfm.persistence.Saveable;

public class Ingredient extends ProtocolModel implements Saveable<Ingredient> {

    private long id;

    private String name;

    private String severity;

    private long allergy_id;

    /**
     * Held when built with an Allergy or parsed from JSON; getAllergy and getIconId prefer it over
     * a lookup.
     */
    private Allergy allergy;

    private List<Relative> relatives;

    /**
     * getIconId uses it when no allergy is held, and save() without arguments writes through it.
     */
    public IngredientPersister persister;

    public Ingredient() {
    }

    public Ingredient(
            long id,
            String name,
            String severity,
            long allergy_id,
            List<Relative> relatives,
            Persister<Ingredient> persister) {

        // The cast throws ClassCastException for any Persister that is not an IngredientPersister.
        this.persister = (IngredientPersister) persister;
        this.id = id;
        this.name = name;
        this.allergy_id = allergy_id;
        this.severity = severity;
        this.relatives = relatives;
    }

    public Ingredient(long id,
                      String name,
                      String severity,
                      Allergy allergy,
                      List<Relative> relatives,
                      Persister<Ingredient> persister) {

        // allergy must be non-null, because its id is read before the field is set.
        this(id, name, severity, allergy.getId(), relatives, persister);
        this.allergy = allergy;
    }

    public Ingredient(long id,
                      String name,
                      String severity,
                      Allergy allergy,
                      Persister<Ingredient> persister) {

        this(id, name, severity, allergy, null, persister);
    }

    public Allergy getAllergy(Persister<Allergy> persister) {
        Allergy returnAllergy;

        // With no held allergy and a null persister the result is null; that is the path
        // getAllergy() takes.
        if(allergy == null && persister != null) {
            returnAllergy = persister.read(this.allergy_id);
        } else {
            returnAllergy = allergy;
        }

        return returnAllergy;
    }

    public String getSeverity() {
        return severity;
    }

    public int getIconId(){
        // A cached allergy, as from JSON, needs no persister.
        if(allergy != null) {
            return getIconFor(allergy.getName());
        }
        // Otherwise the allergy is read by allergy_id through the raw persister, which is closed
        // once its name has been mapped.
        Persister<Allergy> aPersist = persister.getRawAllergyPersister();
        int i = getIconFor(getAllergy(aPersist).getName());
        aPersist.close();
        return i;
    }

    private int getIconFor(String allerName){
        // Exact, case-sensitive names; anything unmatched keeps the gluten drawable, so "Milk"
        // gives milk but "milk" gives gluten.
        int icon = R.drawable.gluten;
        if(allerName.equals("Gluten")){
            icon = R.drawable.gluten;
        } else if(allerName.equals("Fish")){
            icon = R.drawable.fish;
        } else if(allerName.equals("Eggs")){
            icon = R.drawable.egg;
        } else if(allerName.equals("Peanuts")){
            icon = R.drawable.peanut;
        } else if(allerName.equals("Shellfish")){
            icon = R.drawable.shellfish;
        } else if(allerName.equals("Soy")){
            icon = R.drawable.soybean;
        } else if(allerName.equals("Tree Nuts")){
            icon = R.drawable.treenut;
        } else if(allerName.equals("Wheat")){
            icon = R.drawable.wheat;
        } else if(allerName.equals("Milk")){
            icon = R.drawable.milk;
        }
        return icon;
    }

    public Allergy getAllergy() {
        return getAllergy(null);
    }

    public String getName() {
        return name;
    }

    public long getId(){
        return id;
    }

    public List<Relative> getRelatives(Persister<Relative> persist) {

        // Filled only on the first call; later calls return the cached list and ignore persist, so
        // links changed afterwards do not show.
        if(relatives == null) {
            relatives = persist.readAll();
            List<Relative> deleteRelatives = new LinkedList<>();
            for(Relative relative : relatives){
                if(!relative.isAllergicTo(this)){
                    deleteRelatives.add(relative);
                }
            }
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each loop would throw ConcurrentModificationException for most lists.
            relatives.removeAll(deleteRelatives);
        }
    	return relatives;
    }
    /*
     * @see lantevio.clients.mgfm.persistence.Saveable#save()
     */
    @Override
    public void save() {
        save(persister);
    }

    @Override
    public void save(Persister<Ingredient> persister) {
        // Creates the row when none has this id. Otherwise it updates when name, severity or
        // allergy id differ.
        Ingredient tmp = persister.read(this.id);
        if(tmp == null) {
            persister.create(this);
        }else if(!tmp.equals(this)) {
            persister.update(this);
        }

    }

    @Override
    public boolean equals(Object o) {
        Ingredient tmp = (Ingredient) o;
        // Severity may be null on either side, since TextUtils.equals treats two nulls as equal.
        return (tmp.getName().equals(this.getName()) & (tmp.id == this.id)
                & TextUtils.equals(tmp.severity, this.severity) & (tmp.allergy_id == this.allergy_id));
    }

    @Override
    public void mapToClass(String key, Object value) {
        if(key.equals("id")) {
            id = (Integer) value;
        }else if(key.equals("name")) {
            name = (String) value;
        }else if(key.equals("severity")) {
            severity = (String) value;
        } else if(key.equals("allergy")) {
            // The nested JSON object is turned back into text and parsed into a held Allergy;
            // allergy_id keeps its previous value.
            allergy = Allergy.createModel(Allergy.class, ((JSONObject) value).toString());
        }
    }

    public JSONObject toJSON(){
        // Only id and name are written. Severity and allergy stay out of the JSON, and after a
        // JSONException the partly filled object is still returned.
        JSONObject o = new JSONObject();
        try {
            o.put("id", getId());
            o.put("name", getName());

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return o;
    }


}
