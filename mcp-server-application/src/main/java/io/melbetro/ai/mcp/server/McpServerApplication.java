/*
 * Spring Boot configuration for the MCP server: component scanning covers the kernel package plus
 * the three packages named by the constants below. Liquibase, JDBC DataSource and transaction
 * manager, Hibernate JPA, Boot's default security, both Elasticsearch clients, and Spring AI's
 * stateless specification factory and streamable HTTP WebMvc transport are kept out of
 * auto-configuration, so none of their beans come from it. Web security is switched on explicitly
 * through @EnableWebSecurity instead. Properties come from application.properties and then
 * mcp-server.properties; a key defined in both takes the value from mcp-server.properties, since
 * the later-processed source wins.
 */
package io.melbetro.ai.mcp.server;

import io.melbetro.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.ai.mcp.server.webmvc.autoconfigure.McpServerStreamableHttpWebMvcAutoConfiguration;
import org.springframework.ai.mcp.server.common.autoconfigure.annotations.StatelessServerSpecificationFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.elasticsearch.autoconfigure.ElasticsearchClientAutoConfiguration;
import org.springframework.boot.elasticsearch.autoconfigure.ElasticsearchRestClientAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration;
import org.springframework.boot.hibernate.autoconfigure.HibernateJpaAutoConfiguration;
import org.springframework.boot.security.autoconfigure.SecurityAutoConfiguration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

/**
 * Spring Boot Application configuration allowing to prevent loading of
 * platform's DataSource and JPA Hibernate components
 */
@SpringBootApplication(scanBasePackages = { "io.melbetro.spring.kernel",
                                            McpServerApplication.TOOLS_MODULE_NAME,
                                            McpServerApplication.COMMON_MODULE_NAME,
                                            McpServerApplication.MODULE_NAME },
                       exclude = { LiquibaseAutoConfiguration.class,
                                   DataSourceAutoConfiguration.class,
                                   DataSourceTransactionManagerAutoConfiguration.class,
                                   HibernateJpaAutoConfiguration.class,
                                   SecurityAutoConfiguration.class,
                                   ElasticsearchClientAutoConfiguration.class,
                                   ElasticsearchRestClientAutoConfiguration.class,
                                   StatelessServerSpecificationFactoryAutoConfiguration.class,
                                   McpServerStreamableHttpWebMvcAutoConfiguration.class, })
@EnableWebSecurity
@PropertySources(value = { // NOSONAR
                           @PropertySource("classpath:application.properties"),
                           @PropertySource("classpath:mcp-server.properties")
})
public class McpServerApplication extends PortalApplicationContextInitializer {

  // Package of this class, used as a scan base. It must stay a compile-time constant because
  // annotation attributes accept only constant expressions.
  public static final String MODULE_NAME        = "io.melbetro.ai.mcp.server";

  // Starts with io.melbetro.mcp rather than io.melbetro.ai.mcp, so MODULE_NAME does not cover it
  // and it needs its own scan entry.
  public static final String COMMON_MODULE_NAME = "io.melbetro.mcp.server";

  // Sits under COMMON_MODULE_NAME, so scanning that package already reaches this one as a
  // subpackage.
  public static final String TOOLS_MODULE_NAME  = "io.melbetro.mcp.server.tool";

}
