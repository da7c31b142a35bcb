package com.cyrarex.pws.mappers;

import com.cyrarex.pws.PWSUtilities;
import com.cyrarex.pws.blogic.coupon.Product;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Coupon products and the clients' prices.
 */
public class ProductMapper {

    /**
     * Products (all for a null id), each with the client's price or null.
     */
    private List<Object[]> find(String clientId, Integer id) throws RepositoryException {
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_products"),
                new QueryParams(clientId, id), rs -> {
                    Product product = new Product();
                    product.setId(rs.getInt("product_id"));
                    product.setName(rs.getString("product_name"));
                    return new Object[]{product, rs.getBigDecimal("price")};
                });
    }

    // the product, or null
    public Product findById(Integer id) throws RepositoryException {
        List<Object[]> rows = find(null, id);
        return rows.isEmpty() ? null : (Product) rows.get(0)[0];
    }

    /**
     * The products the client has a price for.
     */
    public List<Product> findByClientId(String clientId) throws RepositoryException {
        List<Product> list = new ArrayList<Product>();
        for (Object[] row : find(clientId, null)) {
            if (row[1] != null) {
                list.add((Product) row[0]);
            }
        }
        return list;
    }

    /**
     * The client's price of the product; zero when none is set.
     */
    public BigDecimal getClientPrice(Product product, String clientId) throws RepositoryException {
        List<Object[]> rows = find(clientId, product.getId());
        return rows.isEmpty() || rows.get(0)[1] == null ? BigDecimal.ZERO : (BigDecimal) rows.get(0)[1];
    }
}
