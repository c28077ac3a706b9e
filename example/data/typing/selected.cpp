s = <selection>abc</selection>;
