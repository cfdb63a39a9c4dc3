// Stand-in for the androidx.databinding.DataBinderMapperImpl the data-binding compiler generates in the app (no
// compiler here): the root mapper DataBindingUtil loads, merging the app's mapper and its dependencies.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.obvarix.hongshanwater.DataBinderMapperImpl());
    }
}
