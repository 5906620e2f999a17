package androidx.databinding;

/**
 * The app's merged mapper, looked up by DataBindingUtil under this name. It adds the app module's
 * mapper, whose collectDependencies brings in the library mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.lantavia.antivirus.DataBinderMapperImpl());
  }
}
