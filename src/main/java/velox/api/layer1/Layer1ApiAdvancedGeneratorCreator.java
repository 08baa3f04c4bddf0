package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1ApiAdvancedGeneratorCreator {

    void onAddGenerators();
    
    void onRemoveIndicators();
    
    void onSettingsChanged();

}
