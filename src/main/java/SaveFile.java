/*
 * Saves and loads byte arrays in a named RMS record store, opening the store on each call and
 * closing it before returning; failures give false or null instead of exceptions.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveFile {
	private RecordStore store;
	String name;

	public SaveFile(String name){
		this.name=name;
	}

	public boolean saveRecord(int record, byte[] data){
		boolean saved=false;
		try{
			store=RecordStore.openRecordStore(name, true);
		}catch(RecordStoreException exc){
		}
		if(store==null) return saved;
		try{
			// Record ids start at 1; with 2 records, saving to 2 overwrites record 2, while saving
			// to 3 or 5 appends a new record under the store's next id.
			if(store.getNumRecords()<record){
				store.addRecord(data, 0, data.length);
			}else{
				store.setRecord(record, data, 0, data.length);
			}
			saved=true;
		}catch(RecordStoreException exc){
		}
		try{
			if(store!=null) store.closeRecordStore();
		}catch(RecordStoreException exc){
			exc.printStackTrace();
		}
		return saved;
	}

	public byte[] loadRecord(int record){
		boolean found=false;
		try{
			// Passing false means a missing store is not created, so the load then returns null.
			store=RecordStore.openRecordStore(name, false);
		}catch(RecordStoreException exc){
		}
		if(store==null) return null;
		byte[] data=null;
		try {
			int recordCount=store.getNumRecords();
			// data is filled only when record lies between 1 and the record count.
			for(int i=1;i<=recordCount;i++){
				if(i==record){
					data=store.getRecord(i);
					found=true;
				}
			}
		}catch(RecordStoreException exc){
		}
		try{
			if(store!=null) store.closeRecordStore();
		}catch(RecordStoreException exc){
			exc.printStackTrace();
		}
		
		if(found) return data;
		return null;
	}
}
