/* Stand-in for the speech SDK's native libraries: an empty shared library built under each name
   that MainActivity loads (gnustl_shared, BDSpeechDecoder_V1, bd_etts, bds). */
