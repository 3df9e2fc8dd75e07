package br.com.nordenia.androidframework.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import br.com.nordenia.androidframework.dominio.EntidadeBase;
import br.com.nordenia.androidframework.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO genérico para manipulação das entidades. Disponibiliza métodos para inserir, atualizar, excluir e localizar entidades.
 *
 * @param <E> Tipo da Entidade
 */
public abstract class GenericDao<E extends EntidadeBase> {

    /**
     * SQLiteOpenHelper cuja responsabilidade é Creater, Update and Open DB.
     */
    protected SQLiteOpenHelper mHelper;

    /**
     * SQLiteDatabase do SQLite.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Tag do log.
     */
    protected String tag;

    /**
     * Construtor da class, passar o TAG ao chamar super() nas subclasses.
     *
     * @param tag Tag do log.
     */
    public GenericDao(String tag) {
        this.tag = tag;
        // Runs the subclass's getNewInstanceSQLiteOpenHelper() while this constructor is still
        // executing, before the subclass's field initializers and constructor body. The override
        // must not depend on subclass fields.
        mHelper = getNewInstanceSQLiteOpenHelper();
    }

    /**
     * Abri o database em modo de escrita.
     */
    public void open() {
        // Call open() before any method that uses mDatabase. Until then the field is null, and
        // isOpen, close, the find methods and the overloads without a db parameter throw
        // NullPointerException.
        mDatabase = mHelper.getWritableDatabase();
    }

    /**
     * Verifica se o database está aberto.
     *
     * @return Retorna se o database está aberto.
     */
    public boolean isOpen() {
        return mDatabase.isOpen();
    }

    /**
     * Fecha o database.
     */
    public void close() {
        mDatabase.close();
    }

    /**
     * Salva a entidade no database.
     * Se a entidade ainda não foi salva então será feito o insert,
     * caso contrário, se a entidade já foi salva anteriormente então será feito o update.
     *
     * @param entidade Entidade.
     * @throws SQLiteException Exceção
     */
    public void salvar(E entidade) throws SQLiteException {
        // Whether to insert or update depends only on a lookup by id. A null id makes findById
        // return null, so the entity is inserted. The stored row is passed to update as the
        // target.
        E entidadeTemp = this.findById(entidade.getId());
        if (entidadeTemp == null) {
            this.insert(entidade);
        } else {
            this.update(entidade, entidadeTemp);
        }
    }

    /**
     * Exclui a entidade no database.
     *
     * @param entidade Entidade.
     * @throws SQLiteException Exceção
     */
    public void excluir(E entidade, SQLiteDatabase db) throws SQLiteException {
        // The table must have an "_id" column. The id is bound as text through toString(), so
        // getId() must not be null here.
        String where = String.format("%s = ?", "_id");
        String[] whereArgs = {entidade.getId().toString()};
        db.delete(this.getTableName(), where, whereArgs);
    }
    public void excluir(E entidade) throws SQLiteException {
        this.excluir(entidade, this.mDatabase);
    }

    /**
     * Exclui todas as entidades da tabela especificada no método getTableName()
     *
     * @throws SQLiteException Exceção
     */
    public void excluirTudo(SQLiteDatabase db) throws SQLiteException {
        // A null where clause deletes every row of the table.
        db.delete(this.getTableName(), null, null);
    }
    public void excluirTudo() throws SQLiteException {
        this.excluirTudo(this.mDatabase);
    }

    /**
     * Busca a entidade com o id especificado.
     *
     * @param id código da entidade.
     * @return Entidade ou null.
     * @throws SQLiteException Exceção
     */
    @Nullable
    public E findById(Serializable id) throws SQLiteException {
        E entidade = null;
        // A null id returns null without running a query.
        if (id != null) {
            String where = String.format("%s = ?", "_id");
            String[] whereArgs = {id.toString()};
            List<E> lista = this.getEntidades(null, where, whereArgs, null, null, null);
            if (Util.isNotEmpty(lista)) {
                // Only the first row is returned if several rows match. This may be null if
                // convertToEntity returned null for it.
                return lista.get(0);
            }
        }
        return entidade;
    }

    /**
     * Retorna a lista com todos as entidades da tabela especificada no método {@link #getTableName()}.
     *
     * @return Uma lista de entidades.
     * @throws SQLiteException Exceção
     */
    public List<E> findAll() throws SQLiteException {
        return this.getEntidades(null, null, null, null, null, null);
    }

    /**
     * Retorna a lista com todos as entidades da tabela especificada no método {@link #getTableName()}.
     *
     * @return Uma lista de entidades.
     * @throws SQLiteException Exceção
     */
    public List<E> findAll(boolean asc, String... keys) throws SQLiteException {
        String orderBy = null;
        // Null or zero keys mean no ORDER BY, so the row order is whatever SQLite gives.
        if (keys != null && keys.length > 0) {
            String sequence = "";
            for (String key : keys) {
                sequence += "," + key + (asc ? " ASC" : " DESC");
            }
            // Removes the leading comma added by the loop. For example, keys {"nome","data"} with
            // asc false give "nome DESC,data DESC", since in SQL a direction binds to one key.
            orderBy = sequence.substring(1);
        }
        return this.getEntidades(null, null, null, null, null, orderBy);
    }

    /**
     * Retorna um cursor com todos os dados da tabela especificada no método {@link #getTableName()}.
     *
     * @return Um cursor.
     * @throws SQLiteException Exceção
     */
    public Cursor findAllAsCursor() throws SQLiteException {
        return this.mDatabase.query(this.getTableName(), null, null, null, null, null, null);
    }

    /**
     * Retorna um cursor com todos os dados da tabela especificada no método {@link #getTableName()}.
     *
     * @param asc  true asc | false desc
     * @param keys String[] keys
     * @return Um cursor.
     * @throws SQLiteException Exceção
     */
    public Cursor findAllAsCursor(boolean asc, String... keys) throws SQLiteException {
        String orderBy = null;
        // The keys go into the SQL text as given, so they must be column names or expressions. The
        // same joining rule as findAll(boolean, String...) applies.
        if (keys != null && keys.length > 0) {
            String sequence = "";
            for (String key : keys) {
                sequence += "," + key + (asc ? " ASC" : " DESC");
            }
            orderBy = sequence.substring(1);
        }
        return this.mDatabase.query(this.getTableName(), null, null, null, null, null, orderBy);
    }

    protected List<E> getEntidades(String [] colunas, String selecao, String[] argumentos, String agrupar, String filtrar, String ordenacao) throws SQLiteException {
        List<E> entidades = new ArrayList<>();
        // A null colunas selects every column, and that same null is handed to convertToEntity.
        Cursor cursor = this.mDatabase.query(this.getTableName(), colunas, selecao, argumentos, agrupar, filtrar, ordenacao);
        try {
            entidades.addAll(this.convertToEntities(cursor, colunas));
        } finally {
            // The cursor is closed once the rows are converted, or a conversion fails, so entities
            // must copy values rather than keep the cursor.
            cursor.close();
        }
        return entidades;
    }

    /**
     * Retorna o valor da coluna especificada na posição especificada do cursor.
     *
     * @param cursor Cursor
     * @param coluna Coluna
     * @return Um valor.
     */
    public static String getString(Cursor cursor, String coluna) {
        // The column must be in the cursor's projection. Otherwise getColumnIndex returns -1 and
        // the read fails.
        return cursor.getString(cursor.getColumnIndex(coluna));
    }

    /**
     * Retorna o valor da coluna especificada na posição especificada do cursor.
     *
     * @param cursor Cursor
     * @param coluna Coluna
     * @return Um valor.
     */
    public static int getInt(Cursor cursor, String coluna) {
        return cursor.getInt(cursor.getColumnIndex(coluna));
    }

    /**
     * Retorna o valor da coluna especificada na posição especificada do cursor.
     *
     * @param cursor Cursor
     * @param coluna Coluna
     * @return Um valor.
     */
    public static long getLong(Cursor cursor, String coluna) {
        return cursor.getLong(cursor.getColumnIndex(coluna));
    }

    /**
     * Insere a entidade no database.
     *
     * @param entidade Entidade.
     * @throws SQLiteException Exceção
     */
    public abstract long insert(E entidade, SQLiteDatabase db) throws SQLiteException;
    /**
     * The overloads without a db run on mDatabase. The db overloads let a caller use another
     * database handle.
     */
    public long insert(E entidade) throws SQLiteException {
        return this.insert(entidade, this.mDatabase);
    }

    /**
     * Atualiza a entidade no database.
     *
     * @param entidadeSourceTemp Entidade com os dados para o update.
     * @param entidadeTarget     Entidade já salva no database.
     * @throws SQLiteException Exceção
     */
    public abstract int update(E entidadeSourceTemp, E entidadeTarget, SQLiteDatabase db) throws SQLiteException;
    public int update(E entidadeSourceTemp, E entidadeTarget) throws SQLiteException {
        return this.update(entidadeSourceTemp, entidadeTarget, this.mDatabase);
    }

    /**
     * Converte um cursor em uma Entidade Generica.
     *
     * @param cursor Cursor com os dados.
     * @return Entidade Generica, null esta exceção deve ser tratada.
     */
    @Nullable
    public abstract E convertToEntity(Cursor cursor, String [] colunas);

    /**
     * Converte um cursor em uma lista de Entidades Genericas.
     *
     * @param cursor Cursor com os dados.
     * @return Lista de Entidades Genericas.
     */
    public List<E> convertToEntities(Cursor cursor, String [] colunas) {
        List<E> retorno = new ArrayList<>();
        if (cursor != null) {
            // An empty cursor makes isAfterLast true straight away, so an empty list is returned.
            // A null cursor also gives an empty list.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                E entidade = this.convertToEntity(cursor, colunas);
                // A null result from convertToEntity is added as is, so the list may hold null
                // elements.
                retorno.add(entidade);
            }
        }
        return retorno;
    }

    /**
     * Retorna o nome da tabela.
     *
     * @return nome da tabela.
     */
    protected abstract String getTableName();

    /**
     * Called once per DAO, from the constructor, before open().
     */
    protected abstract SQLiteOpenHelper getNewInstanceSQLiteOpenHelper();

}
