/*
 * Feeds a RecordSet to JasperReports one record at a time. The next method moves a row cursor over
 * the records, and getFieldValue looks up the field in the current record, first by the report
 * field's name and then with "__" replaced by "$". It converts the value to the report field's
 * class. Missing or null fields yield null, and conversion failures become a JRException.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.types.BoolStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.util.JRImageLoader;

public class JRRecordSetDataSource implements JRDataSource,Serializable {
	private static final long serialVersionUID = -4324612198504033213L;
	private RecordSet recordSet = null;
    /**
     * Starts at -1, before the first record, so next must return true before any field is read.
     */
    private int     rowIndex = -1;
    
    public JRRecordSetDataSource(RecordSet recordSet) {
      this.recordSet = recordSet;
    }
    
    public RecordSet getRecordSet() {
      return recordSet;
    }
 
    /**
     * A recordCount of 2 gives true, true, false, leaving rowIndex at 1.
     */
    public boolean next() throws JRException {
      boolean hasNext =
        (
         this.recordSet != null &&
         this.recordSet.recordCount() > this.rowIndex + 1
        );
    	
      if (hasNext)
        rowIndex++;
      return hasNext;
    }
    
    public Object getFieldValue(JRField jrField) throws JRException {  
      if (jrField == null || this.recordSet == null)
        return null;
      
      // When this lookup misses, the current record is fetched again and searched under the name
      // with every "__" turned into "$".
      RecordField f =
        this.recordSet.getRecord(rowIndex).getField(jrField.getName());
      if (f == null) {
    	// Replace '__' with '$'
        String fName = jrField.getName().replace("__", "$");//$NON-NLS-1$//$NON-NLS-2$
        f = this.recordSet.getRecord(rowIndex).getField(fName);
      }
      if (f == null || f.isNull())
        return null;
      
      Object value = null;
      Class<?> valueClass = jrField.getValueClass();
      try {
        // Booleans come from the field's string through BoolStr. The SQL date and time classes are
        // rebuilt from the millisecond value of the field's date, timestamp or time. Numeric
        // classes use the matching conversion of the field's Number, which may narrow the value.
        if (valueClass.equals(Boolean.class))
            value = Boolean.valueOf(BoolStr.getBoolean(f.getString()));
          else if (valueClass.equals(Byte.class)) {
            // A Byte field takes only the first byte of the binary value.
            value = Byte.valueOf(f.getBinary()[0]);
          }
          else if (valueClass.equals(java.util.Date.class))
            value = f.getDate();
          else if (valueClass.equals(java.sql.Date.class))
            value = new java.sql.Date(f.getDate().getTime());
          else if (valueClass.equals(Timestamp.class))
            value = new Timestamp(f.getTimestamp().getTime());
          else if (valueClass.equals(java.sql.Time.class))
            value = new java.sql.Time(f.getTime().getTime());
          else if (valueClass.equals(Double.class))
            value = Double.valueOf(f.getNumber().doubleValue());
          else if (valueClass.equals(Float.class))
            value = Float.valueOf(f.getNumber().floatValue());
          else if (valueClass.equals(Integer.class))
            value = Integer.valueOf(f.getNumber().intValue());
          else if (valueClass.equals(java.io.InputStream.class))
            value = new java.io.ByteArrayInputStream(f.getBinary());
          else if (valueClass.equals(Long.class))
            value = Long.valueOf(f.getNumber().longValue());
          else if (valueClass.equals(Short.class))
            value = Short.valueOf(f.getNumber().shortValue());
          else if (valueClass.equals(BigDecimal.class))
            value = f.getNumber();
          else if (valueClass.equals(String.class))
            value = f.getString();
          else if (valueClass.equals(java.sql.Clob.class))
            throw new Exception();
          else if (valueClass.equals(java.io.Reader.class))
            throw new Exception();
          else if (valueClass.equals(java.sql.Blob.class))
            throw new Exception();
          else if (valueClass.equals(java.awt.Image.class))
            value = JRImageLoader.loadImage(f.getBinary());
          else {
            // Any other class receives the field's object unconverted.
            value = f.getObject();
          }
      } catch (Exception e) {
        throw new JRException(
          "Unable to get value for field '"
           + jrField.getName()
           + "' of class '"
           + valueClass.getName() + "'",
          e
        );
      }
      return value;
    }
    
    @Override
    public Object clone(){
      // The copy shares the same RecordSet and restarts before the first record.
      return new JRRecordSetDataSource(recordSet);
    }
}
