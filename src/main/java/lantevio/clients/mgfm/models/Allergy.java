/*
 * Models an allergy as an id and a name, filled from protocol data through mapToClass or built
 * with an AllergyPersister. That persister later supplies its ingredients and storage. save reads
 * the stored row by id and creates or updates it, using equals to skip unchanged rows.
 */
package lantevio.clients.mgfm.models;

import com.torverex.protocol.lib.ProtocolModel;

import java.util.List;

import lantevio.clients.mgfm.persistence.AllergyPersister;
import lantevio.clients.mgfm.persistence.Persister;
import lantevio.clients.mgfm.persistence.Saveable;

public class Allergy
extends ProtocolModel
implements Saveable<Allergy>{

	private long id;
	
	private String name;
	
	private AllergyPersister persister;
	
	public Allergy() { }
	
	public Allergy(
			long id, 
			String name,
			List<Ingredient> ingredients,
			AllergyPersister persister) {
		
		this.id = id;
		this.name = name;
		
		this.persister = persister;
	}
	
	public Allergy(
			long id, 
			String name, 
			AllergyPersister persister) {
		this(id, name, null, persister);
	}
	
	public List<Ingredient> getIngredients() {
		return persister.getIngredients(this);
	}
	
	public List<Ingredient> getIngredients(Persister<Ingredient> ingredientPersister) {
		return persister.getIngredients(this, ingredientPersister);
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public void save() {
		save(persister);
	}	
	
	@Override
	public boolean equals(Object o) {
		Allergy cmp = (Allergy) o;
		return (
			(cmp.getName() == getName() || cmp.getName().equals(getName())) & 
			(cmp.getId() == getId())
		);
	}

	@Override
	public void save(Persister<Allergy> persister) {
		// Example: no row for id 3 leads to create, a stored row with another name leads to
		// update, and an identical row leads to no write.
		Allergy tmp = persister.read(this.id);
		if(tmp == null) {
			persister.create(this);
		}else if(!tmp.equals(this)) {
			persister.update(this);
		}
	}

	@Override
	public void mapToClass(String key, Object value) {
		if(key.equals("id")) {
			// The id arrives as an Integer in the parsed data and widens to long.
			id = (Integer) value;
		}else if(key.equals("name")) {
			name = (String) value;
		}		
	}

}
