/*
 * Feeds a DataSet to JasperReports one row at a time. The next method advances a row cursor, and
 * getFieldValue reads the named column at that row and converts it to the class the report field
 * declares. A field whose name is not a column is retried with "__" replaced by "$". Values that
 * cannot be read or converted surface as JRException.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.util.JRImageLoader;

  public class JRDataSetDataSource implements JRDataSource,Serializable {
	private static final long serialVersionUID = -4671493486011403386L;
	private DataSet dataSet = null;
    /**
     * Starts at -1, before the first row, so next must return true before fields are read.
     */
    private int     rowIndex = -1;
    
    public JRDataSetDataSource(DataSet dataSet) {
      this.dataSet = dataSet;
    }
    
    public DataSet getDataSet() {
      return dataSet;
    }
 
    /**
     * With 3 rows, successive calls return true while rowIndex becomes 0, 1 and 2, then return
     * false with rowIndex left at 2. A null DataSet gives false at once.
     */
    public boolean next() throws JRException {
      boolean hasNext =
        (
         this.dataSet != null &&
         this.dataSet.getRowCount() > this.rowIndex + 1
        );
    	
      if (hasNext)
        rowIndex++;
      return hasNext;
    }
    
    public Object getFieldValue(JRField jrField) throws JRException {  
      if (jrField == null || this.dataSet == null)
        return null;
      
      String columnName = jrField.getName();
      // Lets a field named AMT__USD read column AMT$USD when no column has the field's own name;
      // every "__" in the name is replaced.
      if (this.dataSet.hasColumn(columnName) == null) {
    	// Replace '__' with '$'
        columnName = columnName.replace("__", "$");//$NON-NLS-1$//$NON-NLS-2$
        if (this.dataSet.hasColumn(columnName) == null)
          return null;
      }

      Variant v = new Variant();
      this.dataSet.getVariant(columnName, this.rowIndex, v);
      // A null cell yields null whatever the field's class.
      if (v.isNull())
        return null;
      
      Object value = null;
      Class<?> valueClass = jrField.getValueClass();
      try {
        // The conversion is chosen by exact class equality, so subclasses fall through to
        // getObject. Clob, Reader and Blob fields throw, and like any conversion failure they are
        // reported as a JRException naming the field and its class.
        if (valueClass.equals(Boolean.class))
          value = Boolean.valueOf(v.getBoolean());
        else if (valueClass.equals(Byte.class))
          value = Byte.valueOf(v.getByte());
        else if (valueClass.equals(java.util.Date.class) ||
                 valueClass.equals(java.sql.Date.class))
            value = v.getDate();
        else if (valueClass.equals(Timestamp.class))
          value = v.getTimestamp();
        else if (valueClass.equals(java.sql.Time.class))
          value = v.getTime();
        else if (valueClass.equals(Double.class))
          value = Double.valueOf(v.getDouble());
        else if (valueClass.equals(Float.class))
          value = Float.valueOf(v.getFloat());
        else if (valueClass.equals(Integer.class))
          value = Integer.valueOf(v.getInt());
        else if (valueClass.equals(java.io.InputStream.class))
            value = v.getInputStream();
        else if (valueClass.equals(Long.class))
          value = Long.valueOf(v.getLong());
        else if (valueClass.equals(Short.class))
          value = Short.valueOf(v.getShort());
        else if (valueClass.equals(BigDecimal.class))
          value = v.getBigDecimal();
        else if (valueClass.equals(String.class))
          value = v.getString();
        else if (valueClass.equals(java.sql.Clob.class))
            throw new Exception();
        else if (valueClass.equals(java.io.Reader.class))
          throw new Exception();
        else if (valueClass.equals(java.sql.Blob.class))
          throw new Exception();
        else if (valueClass.equals(java.awt.Image.class))
          value = JRImageLoader.loadImage(v.getByteArray());
        else
          value = v.getObject();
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
      // The copy shares the same DataSet but starts with its cursor before the first row again.
      return new JRDataSetDataSource(dataSet);
    }
  }
