/*
 * Holds one package-visible constant: the asset path of a font file.
 */
package com.example.fileexplorerproject.fragments;

public class Valores {
    static final String FUENTE = "fonts/Roboto-Light.ttf";
}
