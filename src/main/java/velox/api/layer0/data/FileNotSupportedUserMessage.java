package velox.api.layer0.data;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Message that is sent by replay adapter to indicate that it can not process this file
 */
@Layer1ApiPublic
public class FileNotSupportedUserMessage {}
