/*
 * Describes one data field: its kind (built-in or custom), value type, title, comma-separated
 * choices and default, plus a per-instance map that keeps the string value under a fixed key.
 * Built-in fields get fixed type UUIDs and settings from updateWithBuiltin, and custom copies are
 * refreshed from a master definition with updateFromMaster. Gson field names come from the
 * SerializedName annotations; preJson must run before serializing and postJson after, to fill and
 * then clear the two derived fields. equals compares the definition, the instance UUID and the
 * map, while hashCode uses only the instance UUID.
 */
package com.welrinia.gpslog.entity;

import com.google.gson.annotations.SerializedName;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

public class DataField implements Serializable, Cloneable {
	
	/**
	 * Fixed for Java serialization; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID=-8485249431547721885l;
	
	/**
	 * Marks a user-defined field: updateWithBuiltin rejects it, and getDataField never matches it
	 * by type.
	 */
	public static final int BUILT_IN_TYPE_CUSTOM=-1;
	
	public static final int BUILT_IN_TYPE_NOTE=0;
	public static final int BUILT_IN_TYPE_FEED=1;
	public static final int BUILT_IN_TYPE_PRIVACY=2;
	public static final int BUILT_IN_TYPE_PHONE=3;
	public static final int BUILT_IN_TYPE_WEB=4;
	public static final int BUILT_IN_TYPE_EMAIL=5;
	public static final int BUILT_IN_TYPE_RATING=6;
	public static final int BUILT_IN_TYPE_ADDRESS=8;
	public static final int BUILT_IN_TYPE_SYNDICATION=9;
	
	public static final String DATA_FIELD_STRING_DATA = "StringValue";
	
	
	public static final int DATA_TYPE_STRING=0;
	public static final int DATA_TYPE_NOTE=1;
	public static final int DATA_TYPE_NUMBER=2;
	public static final int DATA_TYPE_SET=3;
	public static final int DATA_TYPE_PHONENO=4;
	public static final int DATA_TYPE_WEB=5;
	public static final int DATA_TYPE_EMAIL=6;
	public static final int DATA_TYPE_RATING=7;
	public static final int DATA_TYPE_DATETIME=8;
	public static final int DATA_TYPE_TAGS=9;
	public static final int DATA_TYPE_ADDRESS=11;
	
	/**
	 * Indexed by DATA_TYPE_* value, e.g. DATA_TYPE_RATING (7) gives "Rating"; index 10, "Count",
	 * has no constant here, and DATA_TYPE_ADDRESS (11) gives "Address".
	 */
	public static final String[] DATA_TYPE_NAMES={
		"String","Note","Number","Set","Phone No.",
		"URL","Email","Rating","DateTime","Tags","Count","Address",
	};
	
	
	@SerializedName("built_in_type")
	public int builtInType=BUILT_IN_TYPE_CUSTOM;
	
	/**
	 * New fields get a random UUID, and updateWithBuiltin overwrites it with the fixed UUID of the
	 * built-in kind.
	 */
	@SerializedName("datafield_type_uuid")
	public String dataFieldTypeUUID=UUID.randomUUID().toString();
	
	public String title="";
	public String description="";
	/**
	 * The comma-separated choices that getValues reads, e.g. "Private,Friends,Public" gives three
	 * options, while an empty string gives one empty option.
	 */
	public String values="";
	
	@SerializedName("data_type_int")
	public int dataType=DATA_TYPE_STRING;
	
	@SerializedName("export_name")
	public String exportName="";
	
	@SerializedName("setting_default_value")
	public String defaultValue="";
	
	public boolean unique;
	
	@SerializedName("setting_add_to_new_entries")
	public boolean addToNewEntries;
	
	@SerializedName("built_in")
	public boolean builtIn;
	
	@SerializedName("data_dictionary")
	public HashMap<String, String> data;
	
	/**
	 * Identifies this instance; initUserData replaces it, and it alone drives hashCode.
	 */
	@SerializedName("instance_uuid")
	public String instanceUUID;
	
	/**
	 * This field and dataTypeString hold values only between preJson and postJson.
	 */
	@SerializedName("value_string_representation")
	public String valueStringRepresentation="";
	
	@SerializedName("data_type_string")
	public String dataTypeString="";
	
	public DataField(){
		initUserData();
	}
	
	public DataField(int builtInType){
		builtIn=true;
		this.builtInType=builtInType;
		// An unsupported built-in type makes this constructor throw from updateWithBuiltin.
		initUserData();
		updateWithBuiltin();
	}
	
	public void initUserData(){
		// An existing map is cleared in place and a fresh instanceUUID is issued, so a reset field
		// counts as a new instance.
		if(data==null)
			data=new HashMap<>();
		else
			data.clear();
		instanceUUID=UUID.randomUUID().toString();
	}
	
	public void updateWithBuiltin(){
		if(builtInType==BUILT_IN_TYPE_CUSTOM)
			throw new UDeliveryException("Can't updateWithBuiltin a custom data field!");
		switch (builtInType) {
			case BUILT_IN_TYPE_FEED:
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF14";
				this.title="feed";
				this.description="Feed Privacy";
				this.dataType=DATA_TYPE_SET;
				this.exportName="com.solnobex.FeedPrivacy";
				this.values="Private,Friends,Public";
				this.unique=true;
				// Here and in the later cases, the default and addToNewEntries are set only when
				// there is no default yet, so a non-empty default such as "Friends" stays and
				// addToNewEntries keeps its value.
				if(Utils.isEmptyString(this.defaultValue)){
					this.defaultValue="Public";
					this.addToNewEntries=false;
				}
				break;
			// The note kind sets no default and leaves addToNewEntries unchanged.
			case BUILT_IN_TYPE_NOTE:
				this.title="note";
				this.description="Note";
				this.dataType=DATA_TYPE_NOTE;
				this.exportName="Note";
				this.values="";
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF13";
				this.unique=false;
				break;
			case BUILT_IN_TYPE_PRIVACY:
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF15";
				this.title="public url";
				this.description="Public URL";
				this.dataType=DATA_TYPE_SET;
				this.exportName="com.solnobex.PublicURL";
				this.values="ON,OFF";
				this.unique=true;
				if(Utils.isEmptyString(this.defaultValue)){
					this.defaultValue="ON";
					this.addToNewEntries=true;
				}
				break;
			case BUILT_IN_TYPE_PHONE:
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF16";
				this.title="phone";
				this.description="Phone No.";
				this.dataType=DATA_TYPE_PHONENO;
				this.exportName="Phone";
				this.unique=false;
				if(Utils.isEmptyString(this.defaultValue)){
					this.defaultValue="";
					this.addToNewEntries=false;
				}
				break;
			case BUILT_IN_TYPE_WEB:
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF18";
				this.title="url";
				this.description="URL";
				this.dataType=DATA_TYPE_WEB;
				this.exportName="Web";
				this.unique=false;
				if(Utils.isEmptyString(this.defaultValue)){
					this.defaultValue="http://";
					this.addToNewEntries=false;
				}
				break;
			case BUILT_IN_TYPE_EMAIL:
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF17";
				this.title="email";
				this.description="Email";
				this.dataType=DATA_TYPE_EMAIL;
				this.exportName="Email";
				this.unique=false;
				if(Utils.isEmptyString(this.defaultValue)){
					this.defaultValue="";
					this.addToNewEntries=false;
				}
				break;
			case BUILT_IN_TYPE_RATING:
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF19";
				this.title="rating";
				this.description="Your Rating";
				this.dataType=DATA_TYPE_RATING;
				this.exportName="Rating";
				this.unique=true;
				if(Utils.isEmptyString(this.defaultValue)){
					this.defaultValue="";
					this.addToNewEntries=false;
				}
				break;
			case BUILT_IN_TYPE_SYNDICATION:
				this.dataFieldTypeUUID="3B16D9D4-A5D8-420A-A023-F696F87ACF20";
				this.title="syndication";
				this.description="A service to syndicate to";
				this.dataType=DATA_TYPE_STRING;
				this.exportName="Syndication";
				this.unique=true;
				if(Utils.isEmptyString(this.defaultValue)){
					this.defaultValue="";
					this.addToNewEntries=false;
				}
				break;
			default:
				throw new UDeliveryException("invalid BuiltIn ID");
		}
	}
	
	public boolean updateFromMaster(DataField master){
		// Both fields must share the type UUID and neither may be built-in; otherwise the method
		// throws.
		if(!dataFieldTypeUUID.equals(master.dataFieldTypeUUID)||builtIn||master.builtIn)
			throw new UDeliveryException("Trying to update DataField with invalid master.");
		boolean ret=false;
		// If any of these six definition settings differ, all six are copied and true is returned;
		// defaultValue, addToNewEntries and the data map are never copied.
		if(!title.equals(master.title)||!description.equals(master.description)||dataType!=master.dataType||
				!values.equals(master.values)||!exportName.equals(master.exportName)||unique!=master.unique){
			title=master.title;
			description=master.description;
			dataType=master.dataType;
			values=master.values;
			exportName=master.exportName;
			unique=master.unique;
			ret=true;
		}
		return ret;
	}
	
	public String[] getValues(){
		return this.values.split(",");
	}
	
	public static String getDataTypeName(int dataType){
		return DATA_TYPE_NAMES[dataType];
	}
	
	public void setStringRepresentation(String value){
		this.data.put(DATA_FIELD_STRING_DATA, value);
	}
	
	public String getStringRepresentation(){
		// A missing entry reads as an empty string, never as null.
		String ret=this.data.get(DATA_FIELD_STRING_DATA);
		if(ret==null)
			ret="";
		return ret;
	}
	
	public static DataField getDataField(Collection<DataField> dataFields,int builtInType,String exportName){
		DataField ret=null;
		for(DataField dataField:dataFields){
			// && binds tighter than ||, so a field matches either on an equal non-custom built-in
			// type or on an equal non-empty export name, and the first match in iteration order
			// wins. E.g. asking for CUSTOM with "Phone" finds the phone field by name; with no
			// match the result is null.
			if(dataField.builtInType!=BUILT_IN_TYPE_CUSTOM&&dataField.builtInType==builtInType||
					!Utils.isEmptyString(exportName)&&exportName.equals(dataField.exportName)){
				ret=dataField;
				break;
			}
		}
		return ret;
	}
	
	@Override
	public boolean equals(Object o){
		DataField df=(DataField)o;
		return builtIn==df.builtIn&&builtInType==df.builtInType&&dataFieldTypeUUID.equals(df.dataFieldTypeUUID)
				&&title.equals(df.title)&&description.equals(df.description)&&values.equals(df.values)
				&&dataType==df.dataType&&exportName.equals(df.exportName)&&unique==df.unique
				&&addToNewEntries==df.addToNewEntries&&defaultValue.equals(df.defaultValue)&&instanceUUID.equals(df.instanceUUID)&&equalsData(df.data);
	}
	
	@Override
	public int hashCode(){
		// Consistent with equals, which requires equal instanceUUIDs; a null UUID hashes to 0.
		return instanceUUID==null?0:instanceUUID.hashCode();
	}
	
	public DataField cloneMe(){
		DataField ret=null;
		try{
			// super.clone copies the fields shallowly, and the map is replaced with a copy so
			// edits to the clone's data do not reach the original. The clone keeps the same
			// instanceUUID, so it equals the original until one of them changes.
			ret=(DataField)super.clone();
			ret.data=new HashMap<>();
			for(String key:this.data.keySet()){
				ret.data.put(key, this.data.get(key));
			}
		}catch(CloneNotSupportedException ex){
			throw new UDeliveryException("Clone DataField failed.");
		}
		return ret;
	}
	
	public boolean equalsData(HashMap<String, String> another){
		// Maps of different sizes differ at once; otherwise each key's value here must equal the
		// other map's value for that key.
		boolean ret=data.size()==another.size();
		if(ret){
			for(String key:data.keySet()){
				if(!data.get(key).equals(another.get(key))){
					ret=false;
					break;
				}
			}
		}
		return ret;
	}
	
	public void preJson(){
		// Takes a snapshot of the current string value and the type name so the serialized form
		// carries them.
		this.valueStringRepresentation=this.getStringRepresentation();
		this.dataTypeString=getDataTypeName(this.dataType);
	}
	
	public void postJson(){
		// Sets both back to null after serialization; with Gson's default settings, null fields
		// are left out of its output.
		this.valueStringRepresentation=null;
		this.dataTypeString=null;
	}
	
}
