package androidx.databinding;

/**
 * The app's data-binding mapper, as the data-binding compiler makes it: the module's mapper
 * (com.ixtevio.sample) and, through it, the libraries' mappers. DataBindingUtil finds it by name.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.ixtevio.sample.DataBinderMapperImpl());
  }
}
