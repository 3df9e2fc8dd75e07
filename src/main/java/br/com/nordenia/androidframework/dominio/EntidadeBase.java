package br.com.nordenia.androidframework.dominio;

import java.io.Serializable;

/**
 * Base das entidades gravadas pelo GenericDao. O id é a chave da coluna "_id".
 */
public abstract class EntidadeBase implements Serializable {

    public abstract Serializable getId();
}
