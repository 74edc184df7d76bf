package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A ClassBreaksDefinition class to use for class breaks rendering of features in a feature layer or
 * raster in a raster layer.
 * 
 */
public class ClassBreaksDefinition extends ClassificationDefinition {

  public static final float ONE = 1.0f;
  public static final float HALF = .5f;
  public static final float THIRD = .33f;
  public static final float QUARTER = .25f;

  /**
   * The classification methods used in creation of the class breaks classification definition.
   * 
   * 
   */
  public enum ClassificationMethod {

    /**
     * NaturalBreaks
     */
    NaturalBreaks("esriClassifyNaturalBreaks"),
    /**
     * EqualInterval
     */
    EqualInterval("esriClassifyEqualInterval"),
    /**
     * Quantile -meaning an equal count per class
     */
    Quantile("esriClassifyQuantile"),
    /**
     * StdDeviation -see setStdDevInterval()
     */
    StdDeviation("esriClassifyStandardDeviation"),
    /**
     * GeoInterval
     */
    GeoInterval("esriClassifyGeometricalInterval");

    /**
     * get ClassificationMethod from a String
     * 
     * @param in
     * @return
     */
    public static ClassificationMethod fromString(String in) {
      // Unrecognized strings, including null, yield null.
      ClassificationMethod me = null;
      if ("esriClassifyNaturalBreaks".equals(in)) {
        me = NaturalBreaks;
      } else if ("esriClassifyEqualInterval".equals(in)) {
        me = EqualInterval;
      } else if ("esriClassifyQuantile".equals(in)) {
        me = Quantile;
      } else if ("esriClassifyStandardDeviation".equals(in)) {
        me = StdDeviation;
      } else if ("esriClassifyGeometricalInterval".equals(in)) {
        me = GeoInterval;
      }
      return me;
    }

    String value;

    ClassificationMethod(String v) {
      value = v;
    }

    /**
     * get this ClassificationMethod as the equivalent String value
     * 
     * @return String
     */
    public String getValue() {
      return value;
    }

    /**
     * Returns the wire value, so string concatenation shows, for example, "esriClassifyQuantile"
     * rather than the constant name.
     */
    @Override
    public String toString() {
      return value;
    }

  }

  private static final String CLASSIFICATION_FIELD = "classificationField";
  private static final String CLASSIFICATION_METHOD = "classificationMethod";
  private static final String BREAK_COUNT = "breakCount";
  private static final String STD_DEVIATION_INTERVAL = "standardDeviationInterval";
  private static final String NORMALIZATION_TYPE = "normalizationType";
  private static final String NORMALIZATION_FIELD = "normalizationField";

  // the classification field
  private String classificationField;
  // the classification method
  private ClassificationMethod classificationMethod;
  // break count
  private int breakCount;
  // used when classification method is standard deviation= .5, 1, 1.5 etc
  private float stdDeviationInterval = ONE;
  // normalization type
  private NormalizationType normalizationType = NormalizationType.None;
  // normalization field, used when normalizationType is ByField
  private String normalizationField;

  /**
   * All factories go through here. The type tag is always "classBreaksDef", whatever the
   * arguments.
   */
  protected ClassBreaksDefinition(String field, ClassificationMethod method,
      int breakCount, float sdi, NormalizationType norm, String normField) {
    this.classificationField = field;
    this.classificationMethod = method;
    this.breakCount = breakCount;
    this.stdDeviationInterval = sdi;
    this.normalizationType = norm;
    this.normalizationField = normField;
    this._type = "classBreaksDef";
  }

  /**
   * deserialize to a ClassBreaksDefinition object
   * 
   * @param classBreaksDef
   */
  public ClassBreaksDefinition(JsonNode classBreaksDef) {
    super(classBreaksDef);
    this.classificationField = EsriJsonUtils.getString(classBreaksDef, CLASSIFICATION_FIELD);
    this.classificationMethod = ClassificationMethod.fromString(EsriJsonUtils.getString(classBreaksDef,
        CLASSIFICATION_METHOD));
    // When absent from the JSON, breakCount defaults to 1 and the interval to 1.0.
    this.breakCount = EsriJsonUtils.getInt(classBreaksDef, BREAK_COUNT, 1);
    this.stdDeviationInterval = EsriJsonUtils.getFloat(classBreaksDef, STD_DEVIATION_INTERVAL, ONE);
    this.normalizationType = NormalizationType.fromString(EsriJsonUtils.getString(classBreaksDef,
        NORMALIZATION_TYPE));
    this.normalizationField = EsriJsonUtils.getString(classBreaksDef, NORMALIZATION_FIELD);
  }

  /**
   * Create class breaks definition based on the "field" name whose attributes/values are the basis for the
   * rendering. The "method" is the classification method, and the "breakCount" is
   * the number of classes desired.
   * <p>
   * NOTE: the stdDeviationInterval is set to 1.
   * 
   * @param field
   *          the field name
   * @param method
   *          the ClassificationMethod
   * @param breakCount
   *          the number of breaks desired
   * @see ClassificationMethod
   */
  public static ClassBreaksDefinition createByClassificationMethod(String field, ClassificationMethod method,
      int breakCount) {
    // The 1.0 interval is stored but serialized only when the method is StdDeviation.
    return new ClassBreaksDefinition(field, method, breakCount, ONE,
        NormalizationType.None, null);
  }

  /**
   * Create class breaks definition based on the "field" name whose attributes/values are the basis for the
   * rendering. The "method" is forced to be
   * ClassificationMethod.StdDeviation, breakCount is forced to 0, and the "standardDeviationInterval" (sdi) is
   * the interval above and below the mean value of the the field's value data.
   * 
   * @param field
   *          the field name
   * @param sdi
   *          the standardDeviationInterval in relation the frequency distribution.
   */
  public static ClassBreaksDefinition createByStdDeviation(String field, float sdi) {
    // For example, createByStdDeviation("POP", 1.5f) serializes classificationMethod
    // "esriClassifyStandardDeviation", breakCount 0 and standardDeviationInterval 1.5, with no
    // normalization fields.
    return new ClassBreaksDefinition(field, ClassificationMethod.StdDeviation, 0,
        sdi, NormalizationType.None, null);
  }

  /**
   * Create class breaks definition based on the "field" name whose attributes/values are the basis for the
   * rendering. The "method" is the classification method, and the "breakCount" is
   * the number of classes desired. The normalization type further defines HOW the classification method
   * applies.
   * <p>
   * NOTE: the stdDeviationInterval is set to 0.5.
   * 
   * @param field
   *          the field name
   * @param method
   *          the ClassificationMethod
   * @param breakCount
   *          the number of breaks desired
   * @param normType
   *          defines HOW the classification method applies.
   */
  public static ClassBreaksDefinition createByNormalizationMethod(String field, ClassificationMethod method,
      int breakCount, NormalizationType normType) {
    // Passing NormalizationType.ByField here leaves normalizationField null, which toJson then
    // writes as a JSON null. createWithNormalizeByField supplies the field instead.
    return new ClassBreaksDefinition(field, method, breakCount, HALF,
        normType, null);
  }

  /**
   * Create class breaks definition based on the "field" name whose attributes/values are the basis for the
   * rendering. The "method" is the classification method, and the "breakCount" is
   * the number of classes desired. The normalization type further defines HOW the classification method
   * applies (in this case by another field value). The "normalizationField" attribute reference defines what
   * the divisor will be for the field indicated by the "classificationField".
   * <p>
   * NOTE: the stdDeviationInterval is set to 0.5.
   * 
   * @param field
   *          the field name
   * @param method
   *          the ClassificationMethod
   * @param breakCount
   *          the number of breaks desired
   * @param normField
   *          defines what the divisor will be for the field indicated by the "classificationField".
   */
  public static ClassBreaksDefinition createWithNormalizeByField(String field, ClassificationMethod method,
      int breakCount, String normField) {
    return new ClassBreaksDefinition(field, method, breakCount, HALF,
        NormalizationType.ByField, normField);
  }

  /**
   * sets classificationField
   * 
   * @param classificationField
   */
  public void setClassificationField(String classificationField) {
    this.classificationField = classificationField;
  }

  /**
   * gets classificationField
   * 
   * @return String
   */
  public String getClassificationField() {
    return classificationField;
  }

  /**
   * sets classification Method
   * 
   * @param classificationMethod
   */
  public void setClassificationMethod(ClassificationMethod classificationMethod) {
    this.classificationMethod = classificationMethod;
  }

  /**
   * gets classification Method
   * 
   * @return ClassificationMethod
   */
  public ClassificationMethod getClassificationMethod() {
    return classificationMethod;
  }

  /**
   * sets classification BreakCount
   * 
   * @param breakCount
   */
  public void setBreakCount(int breakCount) {
    this.breakCount = breakCount;
  }

  /**
   * gets classification BreakCount
   * 
   * @return int
   */
  public int getBreakCount() {
    return breakCount;
  }

  /**
   * sets the StandardDeviation interval
   * 
   * @param in
   */
  public void setStdDevInterval(float in) {
    this.stdDeviationInterval = in;
  }

  /**
   * gets the StandardDeviation interval
   * 
   * @return float
   */
  public float getStdDevInterval() {
    return stdDeviationInterval;
  }

  /**
   * sets the normalization ByField attribute name
   * 
   * @param normalizationField
   */
  public void setNormalizationField(String normalizationField) {
    this.normalizationField = normalizationField;
  }

  /**
   * gets the normalization ByField attribute name
   * 
   * @return String
   */
  public String getNormalizationField() {
    return normalizationField;
  }

  /**
   * sets the normalizationType value
   * 
   * @param normalizationType
   */
  public void setNormalizationType(NormalizationType normalizationType) {
    this.normalizationType = normalizationType;
  }

  /**
   * gets the normalizationType
   * 
   * @return NormalizationType
   */
  public NormalizationType getNormalizationType() {
    return normalizationType;
  }

  @Override
  protected void toJson(JsonGenerator jasonGen) throws IOException, JsonGenerationException, Exception {
    // Base fields are written first into the open object. classificationMethod must be non-null,
    // since getValue is called on it unconditionally. A definition read from JSON with an
    // unrecognized method fails here with a NullPointerException.
    super.toJson(jasonGen);
    // classificationField
    jasonGen.writeStringField(CLASSIFICATION_FIELD, this.classificationField);
    // classificationMethod
    jasonGen.writeStringField(CLASSIFICATION_METHOD, this.classificationMethod.getValue());
    // breakCount
    jasonGen.writeNumberField(BREAK_COUNT, this.breakCount);
    // stdDeviationInterval, only needed for standard deviation
    if (classificationMethod == ClassificationMethod.StdDeviation) {
      jasonGen.writeNumberField(STD_DEVIATION_INTERVAL, this.stdDeviationInterval);
    }

    // A null normalizationType passes this check and then fails on getValue. None writes neither
    // normalization field.
    if (normalizationType != NormalizationType.None) {
      // normalizationTypefield
      jasonGen.writeStringField(NORMALIZATION_TYPE, this.normalizationType.getValue());
    }
    // ByField writes the normalization type and then the normalization field name.
    if (normalizationType == NormalizationType.ByField) {
      // normalizationField
      jasonGen.writeStringField(NORMALIZATION_FIELD, this.normalizationField);
    }

  }

  @Override
  public String toString() {
    return "ClassBreaksDefinition [classificationField=" + classificationField
        + ", classificationMethod=" + classificationMethod
        + ", breakCount=" + breakCount + ", stdDevInterval="
        + stdDeviationInterval + ", normalizationField=" + normalizationField
        + ", normalizationType=" + normalizationType + "," + super.toString() + "]";
  }

}
